package ac.epsilon;

/** A new acceleration power for a hurting projectile. */
public record PowerEvent(int sequenceId, double value) implements ClientEvent {
}
