// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler: only the members this project calls.
package net.minecraft.world.entity;

/** Moves an entity towards a target over several ticks. */
public interface InterpolationHandler {
    /** Drops the current target. */
    void cancel();
}
