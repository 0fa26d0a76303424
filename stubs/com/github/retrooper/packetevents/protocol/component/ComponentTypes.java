// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.component.ComponentTypes: only the constants this project names.
package com.github.retrooper.packetevents.protocol.component;

public final class ComponentTypes {
    public static final ComponentType<Float> MINIMUM_ATTACK_CHARGE = new ComponentType<>("minecraft:minimum_attack_charge");

    private ComponentTypes() {
    }
}
