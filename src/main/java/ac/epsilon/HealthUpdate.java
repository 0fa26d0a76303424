package ac.epsilon;

/** A health value. */
public record HealthUpdate(float health) implements EntityUpdate {
}
