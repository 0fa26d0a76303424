// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: only the members this project calls.
package net.minecraft.world.entity;

/** A living entity's limb-swing animation state; the project reaches its fields by handle. */
public class WalkAnimationState {
}
