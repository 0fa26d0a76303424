package ac.epsilon;

/** An event that changes nothing. */
public record NoOpUpdate(int sequenceId) implements ClientEvent {
}
