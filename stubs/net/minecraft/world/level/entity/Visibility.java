// Stand-in for Minecraft's net.minecraft.world.level.entity.Visibility: only the members this project calls.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN, TRACKED, TICKING
}
