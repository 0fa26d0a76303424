package ac.epsilon;

/** Stored animation state of a shulker box. */
public record ShulkerData(AnimationPhase animationPhase, float progress, float previousProgress,
                          BoundingBoxData boundingBox) {
}
