package ac.epsilon;

/** Saved state of a living entity; walkAnimation is set only for a strider, else null. */
public record LivingEntitySnapshot(float xxa, float yya, float zza, boolean jumping, int noActionTime,
                                   float attackStrength, boolean discardFriction, int invulnerableTime,
                                   int lastHurtByTime, float fallDistance, boolean swinging, int hurtTime,
                                   int hurtDuration, int deathTime, int airSupply, int damageCooldownTime,
                                   float healthValue, boolean swingFlag, String swingAnimationName, int swingTime,
                                   float swingProgress, float swingAmount, SwingSnapshot swingData,
                                   long lastUpdateTick, WalkAnimationSnapshot walkAnimation) {
}
