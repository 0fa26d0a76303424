// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private DefaultAttributes() {
    }

    /** The stand-in registers no supplier for any type. */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return null;
    }
}
