package ac.epsilon;

import java.util.List;

/** An absolute position sync with an optional path (nullable or empty) and the next event of the chain. */
public record PositionSyncData(int sequenceId, EntityPosition position, List<PathEntry> path, float yRot, float xRot,
                               boolean onGround, ClientEvent next) implements ClientEvent {
}
