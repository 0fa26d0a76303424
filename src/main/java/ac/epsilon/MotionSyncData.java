package ac.epsilon;

/** A motion (velocity) update. */
public record MotionSyncData(int sequenceId, EntityPosition motion) implements ClientEvent {
}
