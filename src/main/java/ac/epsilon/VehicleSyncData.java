package ac.epsilon;

import java.util.List;

/**
 * A relative move: a delta-encoded path and/or position, an optional rotation (yRot and xRot are
 * both null or both set), the ground flag and the next event of the chain.
 */
public record VehicleSyncData(int sequenceId, List<PathEntry> path, EntityPosition position, Float yRot, Float xRot,
                              boolean onGround, ClientEvent next) implements ClientEvent {
}
