package ac.epsilon;

/**
 * Saved position state of an entity. h position, c old position (xOld/yOld/zOld), i previous position
 * (xo/yo/zo), g position-codec base, m delta movement, j rotation, d old rotation, e onGround,
 * f wasOnGround, l supporting BlockPos.asLong (null = none), b pose, a bounding box.
 */
public record EntitySnapshot(EntityPosition h, EntityPosition c, EntityPosition i, EntityPosition g, EntityPosition m,
                             Range2 j, Range2 d, boolean e, boolean f, Long l, Pose2 b, BoundingBoxData a) {
}
