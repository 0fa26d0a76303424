package ac.epsilon;

/** A hand action of a remote player. */
public record HandAction(int sequenceId, int action) implements ClientEvent {
}
