package ac.epsilon;

/** Saved type-specific state of one entity, as snapshotEntity returns it and restoreEntity takes it. */
public sealed interface EntityState permits ShulkerState, DragonState, FallingBlockState, ProjectileState,
        HurtingProjectileState, FireworkState, BoatState, MinecartState, HorseState, CamelState, NautilusState,
        SteeringState, HookState, OrbState, BoltState {
}
