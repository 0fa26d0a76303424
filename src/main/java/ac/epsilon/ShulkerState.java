package ac.epsilon;

/** Saved shulker state; attachPosition is a packed BlockPos, null for none. */
public record ShulkerState(float peekAmount, float openAmount, Long attachPosition, int attachedFace) implements EntityState {
}
