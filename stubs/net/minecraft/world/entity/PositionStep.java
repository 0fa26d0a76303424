// Stand-in for Minecraft's net.minecraft.world.entity.PositionStep: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** One point of a movement path, reached after ticks ticks. */
public record PositionStep(Vec3 position, int ticks) {
}
