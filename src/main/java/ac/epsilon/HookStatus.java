package ac.epsilon;

/** A fishing hook's state, by the names of FishingHook.FishHookState. */
public enum HookStatus {
    FLYING,
    HOOKED_IN_ENTITY,
    BOBBING
}
