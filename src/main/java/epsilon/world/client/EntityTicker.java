package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.EntityExtraState;

/** The non-positional per-tick update of a remote player. */
final class EntityTicker {
    private EntityTicker() {
    }

    /** Advances the swing animation, as a vanilla remote player does each tick. */
    static void tick(ClientContext context, EntityExtraState state, MovementTracker tracker) {
        LivingEntitySwings.tickSwing(tracker.entity());
    }
}
