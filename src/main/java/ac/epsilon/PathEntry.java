package ac.epsilon;

/** A path point reached after {@code ticks} ticks; delta-encoded as received, absolute once decoded. */
public record PathEntry(EntityPosition position, int ticks) {
}
