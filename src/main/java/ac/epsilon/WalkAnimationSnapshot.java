package ac.epsilon;

/** Saved WalkAnimationState fields. */
public record WalkAnimationSnapshot(float position, float speed, float scale) {
}
