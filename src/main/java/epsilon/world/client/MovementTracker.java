package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.EntityExtraState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * One lazily opened session for the collision tests and per-tick step of one remote player. It
 * stays open across ticks until closed.
 */
final class MovementTracker {
    private final EntityExtraState state;
    private final Supplier sessionFactory;
    private ChunkManager session;

    MovementTracker(ClientContext context, EntityExtraState state, Supplier sessionFactory) {
        this.state = state;
        this.sessionFactory = sessionFactory;
    }

    /** The player's entity in the session, which is opened on first use. */
    PlayerEntity entity() {
        if (session == null) {
            session = (ChunkManager) sessionFactory.get();
        }
        return session.entity(state.entityId);
    }

    /** Whether the player's box at target is free of collisions. */
    boolean canMoveTo(Vec3 target) {
        PlayerEntity e = entity();
        return session.noCollision(e, e.makeBoundingBox(target));
    }

    /** The climbable block the player holds on to, packed, or null when not climbing. */
    Long findLockedBlock() {
        PlayerEntity e = entity();
        return e.onClimbable() ? e.getLastClimbablePos().map(BlockPos::asLong).orElse(null) : null;
    }

    void flush() {
        if (session != null) {
            session.commit();
        }
    }

    void close() {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
