package ac.epsilon;

/** Saved item-based steering of a pig or a strider. */
public record SteeringState(boolean boosting, int boostTime) implements EntityState {
}
