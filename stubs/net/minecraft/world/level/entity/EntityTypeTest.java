// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only the members this project calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** The value as T, or null when it is not one. */
    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
