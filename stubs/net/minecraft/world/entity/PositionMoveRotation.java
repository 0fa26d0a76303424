// Stand-in for Minecraft's net.minecraft.world.entity.PositionMoveRotation: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** A position, movement and rotation, absolute or relative to another one. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    /** The entity's current position, movement and rotation. */
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /** change resolved against current: each component named in relatives is added to current's. */
    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change, Set<Relative> relatives) {
        Vec3 p = current.position;
        Vec3 c = change.position;
        Vec3 position = new Vec3(
                relatives.contains(Relative.X) ? p.x + c.x : c.x,
                relatives.contains(Relative.Y) ? p.y + c.y : c.y,
                relatives.contains(Relative.Z) ? p.z + c.z : c.z);
        float yRot = relatives.contains(Relative.Y_ROT) ? current.yRot + change.yRot : change.yRot;
        float xRot = relatives.contains(Relative.X_ROT) ? current.xRot + change.xRot : change.xRot;
        Vec3 d = current.deltaMovement;
        Vec3 e = change.deltaMovement;
        Vec3 delta = new Vec3(
                relatives.contains(Relative.DELTA_X) ? d.x + e.x : e.x,
                relatives.contains(Relative.DELTA_Y) ? d.y + e.y : e.y,
                relatives.contains(Relative.DELTA_Z) ? d.z + e.z : e.z);
        return new PositionMoveRotation(position, delta, yRot, xRot);
    }
}
