package ac.epsilon;

/** The stored state of one tracked non-player entity, by kind. */
public sealed interface EntityKind permits LinkedEntry, InteractionSnapshot, ColorKind, TrackedKind, ModelEntry {
}
