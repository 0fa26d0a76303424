package ac.epsilon;

/** An event that does nothing; it ends a chain of nested events. */
public record IdleEvent(int sequenceId) implements ClientEvent {
}
