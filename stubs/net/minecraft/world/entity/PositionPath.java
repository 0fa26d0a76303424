// Stand-in for Minecraft's net.minecraft.world.entity.PositionPath: only the members this project calls.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** The points an entity moves through. */
public record PositionPath(List<PositionStep> steps) {
    /** A path of the single point position. */
    public static PositionPath of(Vec3 position) {
        return new PositionPath(List.of(new PositionStep(position, 0)));
    }

    public static PositionPath stepped(List<PositionStep> steps) {
        return new PositionPath(List.copyOf(steps));
    }
}
