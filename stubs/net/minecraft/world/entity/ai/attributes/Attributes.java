// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static Holder<Attribute> ATTACK_DAMAGE;
    public static Holder<Attribute> ATTACK_KNOCKBACK;

    private Attributes() {
    }
}
