package ac.epsilon;

/** A waypoint of an animation path, reached {@code ticks} ticks after the previous one. */
public record AnimationSegment(EntityPosition position, float yaw, float pitch, int ticks) {
}
