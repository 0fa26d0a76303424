package ac.epsilon;

/** Saved falling block state: the block state id and the fall time. */
public record FallingBlockState(int blockStateId, int time) implements EntityState {
}
