package ac.epsilon;

/** Saved mob effect instance, keyed by its registered effect id; hiddenEffect is nullable. */
public record EffectState(String effectId, int duration, int amplifier, boolean ambient, boolean visible,
                          boolean showIcon, EffectState hiddenEffect, float blendTime, float blendDuration) {
}
