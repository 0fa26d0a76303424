package ac.epsilon;

/**
 * Saved position state of an entity: its position, old position (xOld/yOld/zOld), previous position
 * (xo/yo/zo), position-codec base, delta movement, rotation, old rotation, onGround, wasOnGround,
 * supporting BlockPos.asLong (null = none), pose and bounding box.
 */
public record EntitySnapshot(EntityPosition position, EntityPosition oldPosition, EntityPosition previousPosition,
                             EntityPosition positionBase, EntityPosition deltaMovement, Range2 rotation,
                             Range2 oldRotation, boolean onGround, boolean wasOnGround, Long supportingBlockPos,
                             Pose2 pose, BoundingBoxData boundingBox) {
}
