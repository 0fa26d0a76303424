package ac.epsilon;

import java.util.Map;

/** The full set of active effects, by effect id. */
public record EffectsUpdate(int sequenceId, Map<String, EffectState> effects) implements ClientEvent {
}
