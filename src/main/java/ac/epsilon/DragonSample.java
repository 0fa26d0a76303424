package ac.epsilon;

/** One sample of a dragon's flight history. */
public record DragonSample(double y, float yRot) {
}
