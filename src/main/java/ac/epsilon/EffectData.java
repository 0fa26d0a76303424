package ac.epsilon;

/** One active effect of the local player. */
public record EffectData(String effectId, int duration, int amplifier, boolean ambient, boolean visible,
        boolean showIcon) {
}
