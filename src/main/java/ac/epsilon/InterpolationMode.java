package ac.epsilon;

/** How far one advance moves an animation path. */
public enum InterpolationMode {
    WHOLE_TICK,
    PARTIAL_TICK;

    /** Returns the mode of the given client's settings. */
    public static InterpolationMode of(RegistryContext level) {
        return InterpolationSettings.of(level).mode();
    }

    /** Returns the ticks one advance plays: 1 for WHOLE_TICK, the partial tick for PARTIAL_TICK. */
    public float ticks(float partialTick) {
        return this == WHOLE_TICK ? 1f : partialTick;
    }
}
