package ac.epsilon;

/** A new head yaw. */
public record HeadRotationEvent(int sequenceId, float headYaw) implements ClientEvent {
}
