package ac.epsilon;

/** Saved head and body rotation of a living entity. */
public record HeadRotationState(float yHeadRot, float yHeadRotO, float yBodyRot, float yBodyRotO, double rotationDelta, int lerpSteps) {
}
