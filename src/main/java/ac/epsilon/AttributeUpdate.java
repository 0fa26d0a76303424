package ac.epsilon;

import java.util.Map;

/** Changed attribute values. */
public record AttributeUpdate(int sequenceId, Map<AttributeType, Double> changes) implements ClientEvent {
}
