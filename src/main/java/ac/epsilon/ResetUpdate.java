package ac.epsilon;

/** A reset event; it changes nothing on the replica. */
public record ResetUpdate(int sequenceId) implements ClientEvent {
}
