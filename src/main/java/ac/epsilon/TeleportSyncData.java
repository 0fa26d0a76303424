package ac.epsilon;

/** A server entity teleport to an absolute or relative target, and the next event of the chain. */
public record TeleportSyncData(int sequenceId, TeleportTarget target, boolean onGround, ClientEvent next) implements ClientEvent {
}
