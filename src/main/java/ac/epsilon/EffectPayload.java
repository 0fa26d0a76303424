package ac.epsilon;

/** A server effect update; blend false means the effect skips blending. */
public record EffectPayload(int sequenceId, String effectId, int duration, int amplifier, boolean ambient,
                            boolean visible, boolean showIcon, boolean blend) implements ClientEvent {
}
