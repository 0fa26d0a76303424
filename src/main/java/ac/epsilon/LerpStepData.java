package ac.epsilon;

/** A stored minecart lerp step. */
public record LerpStepData(EntityPosition position, EntityPosition movement, float yRot, float xRot, float weight) {
}
