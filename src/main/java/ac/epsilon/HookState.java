package ac.epsilon;

/** Saved fishing hook state; hookedEntity is a nullable entity handle. */
public record HookState(ProjectileState projectile, Integer hookedEntity, HookStatus status, int timeUntilLured,
                        int timeUntilHooked, boolean openWater, long seed) implements EntityState {
}
