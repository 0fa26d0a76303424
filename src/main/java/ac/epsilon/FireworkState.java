package ac.epsilon;

/** Saved firework rocket state; attachedEntity is a nullable entity handle. */
public record FireworkState(ProjectileState projectile, Integer attachedEntity) implements EntityState {
}
