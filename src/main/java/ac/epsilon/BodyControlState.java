package ac.epsilon;

/** Saved BodyRotationControl state of a mob. */
public record BodyControlState(int rotationTicks, float rotationAngle) {
}
