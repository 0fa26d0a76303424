package ac.epsilon;

/** Saved lightning bolt state. */
public record BoltState(int lifeTicks, long seed, int flashes) implements EntityState {
}
