package ac.epsilon;

/** Saved camel state: its horse state plus the dash cooldown. */
public record CamelState(HorseState horse, int dashCooldown) implements EntityState {
}
