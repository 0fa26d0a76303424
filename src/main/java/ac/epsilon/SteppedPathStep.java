package ac.epsilon;

/** One step of a stepped interpolation path. */
public record SteppedPathStep(EntityPosition position, float yRot, float xRot, int ticks) {
}
