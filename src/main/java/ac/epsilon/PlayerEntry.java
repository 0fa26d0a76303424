package ac.epsilon;

/** One scoreboard team: its collision rule (a Team.CollisionRule constant name) and friendly fire. */
public record PlayerEntry(String collisionRule, boolean friendlyFire) {
}
