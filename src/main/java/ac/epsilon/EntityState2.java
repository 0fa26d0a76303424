package ac.epsilon;

import java.util.List;

/** Saved movement, collision and fluid state of an entity; inWallPosition and inBlockStateId are nullable. */
public record EntityState2(boolean noPhysics, boolean onGround, CollisionFlags collision, double fallDistance,
                           EntityPosition deltaMovement, boolean isInPowderSnow, boolean wasInPowderSnow,
                           boolean wasTouchingWater, boolean wasOnGround, List<FluidEntry> fluids,
                           EntityPosition inWallPosition, EntityPosition lastMovement, List<Hitbox> pendingEntries,
                           int remainingFireTicks, Integer inBlockStateId, boolean blocksBuilding) {
}
