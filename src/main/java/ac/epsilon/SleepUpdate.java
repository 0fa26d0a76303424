package ac.epsilon;

/** The sleeping position as a packed BlockPos; null when not sleeping. */
public record SleepUpdate(Long pos) implements EntityUpdate {
}
