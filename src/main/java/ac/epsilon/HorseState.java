package ac.epsilon;

/** Saved horse state. */
public record HorseState(float jumpPower, boolean wasJumping, int temper, float rearCounter, float eatProgress) implements EntityState {
}
