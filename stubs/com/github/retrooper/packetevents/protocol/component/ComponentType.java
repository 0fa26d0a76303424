// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.component.ComponentType: a typed key of an item component.
package com.github.retrooper.packetevents.protocol.component;

public final class ComponentType<T> {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
