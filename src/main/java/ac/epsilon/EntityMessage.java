package ac.epsilon;

import java.util.List;

/** An entity-data update: packed synched data when non-null, otherwise a list of decoded values. */
public record EntityMessage(int sequenceId, PackedData packedData, List<EntityUpdate> values) implements ClientEvent {
}
