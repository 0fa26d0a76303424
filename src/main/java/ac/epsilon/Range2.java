package ac.epsilon;

/** A stored rotation: yaw then pitch. */
public record Range2(float yRot, float xRot) {
}
