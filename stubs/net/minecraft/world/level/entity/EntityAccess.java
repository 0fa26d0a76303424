// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityAccess: only the members this project calls.
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
