// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: only the constants this project names.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    LOAD
}
