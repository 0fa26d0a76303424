package ac.epsilon;

/** Saved fireball-like projectile state. */
public record HurtingProjectileState(ProjectileState projectile, double accelerationPower) implements EntityState {
}
