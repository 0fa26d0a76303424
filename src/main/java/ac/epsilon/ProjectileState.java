package ac.epsilon;

import java.util.UUID;

/** Saved projectile state; ownerUuid and the owner handle (an entity id) are nullable. */
public record ProjectileState(UUID ownerUuid, boolean leftOwner, boolean hasBeenShot, boolean shotFromCrossbow, Integer owner) implements EntityState {
}
