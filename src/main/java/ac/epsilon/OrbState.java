package ac.epsilon;

/** Saved experience orb state; followingPlayer is a nullable entity handle. */
public record OrbState(int experienceCount, Integer followingPlayer) implements EntityState {
}
