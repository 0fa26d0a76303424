package ac.epsilon;

/** Saved nautilus state. */
public record NautilusState(float speed, int counter) implements EntityState {
}
