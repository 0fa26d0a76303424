package epsilon.world.client;

import static ac.epsilon.HiddenConstants.assertStopsAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.AnimationPath;
import ac.epsilon.AnimationSegment;
import ac.epsilon.ClientContext;
import ac.epsilon.EntityExtraState;
import ac.epsilon.EntityPosition;
import ac.epsilon.IdleEvent;
import ac.epsilon.InterpolationMode;
import ac.epsilon.InterpolationSettings;
import ac.epsilon.InterpolationState;
import ac.epsilon.PathEntry;
import ac.epsilon.RegistryContext;
import ac.epsilon.ResetUpdate;
import ac.epsilon.VehicleSyncData;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A remote player: its entity, its stream of position events, and the interpolation rules they rest on. */
class RemotePlayerTest {

    @Test
    void sessionBuildsTheRemotePlayerUntilTheFirstHiddenConstant() {
        // ChunkManager.simulate builds the entity of a tracked player this way (the session itself is
        // passed there; building one stops earlier, in ClockManagerFactory).
        assertStopsAt(PlayerEntity.class, () -> new PlayerEntity(null, player()));
    }

    @Test
    void positionEventsRunUntilTheFirstHiddenConstant() {
        EntityExtraState state = player();
        PositionSyncHandler handler = handler(level(false), state);
        // A relative move with a rotation only needs no hidden value: it restarts the interpolation.
        assertTrue(handler.handlePacket(new VehicleSyncData(5, null, null, 90f, 10f, true, new IdleEvent(5))));
        assertEquals(90f, state.interpolation.targetYaw);
        assertTrue(state.interpolation.isActive());
        // A relative move with a position delta decodes it with hidden scales.
        assertStopsAt(PositionSyncHandler.class, () -> handler.handlePacket(
                new VehicleSyncData(5, null, new EntityPosition(1, 0, 0), null, null, true, new IdleEvent(5))));
    }

    @Test
    void handlePacketIgnoresAPitchAloneAndRejectsOtherEvents() {
        EntityExtraState state = player();
        PositionSyncHandler handler = handler(level(false), state);
        assertTrue(handler.handlePacket(new VehicleSyncData(5, List.of(), null, null, 20f, true, new IdleEvent(5))));
        assertFalse(state.interpolation.isActive());
        assertEquals(0f, state.interpolation.targetPitch);
        assertFalse(handler.handlePacket(new ResetUpdate(5)));
    }

    @Test
    void linearInterpolationRestartsOnlyForANewTarget() {
        RegistryContext level = level(false);
        EntityExtraState state = player();
        InterpolationState interp = state.interpolation;
        PositionSyncHandler.applyState(level, state, new Vec3(4, 64, 0), null, 179f, 0f, null);
        assertEquals(3, interp.steps);
        assertEquals(new EntityPosition(4, 64, 0), interp.targetPosition);
        assertEquals(state.position, interp.anchorPosition);

        interp.steps = 1;
        // The same target, with a yaw within the tolerance across the wrap-around, is left running.
        PositionSyncHandler.applyState(level, state, new Vec3(4, 64, 0), null, -179.5f, null, null);
        assertEquals(1, interp.steps);
        assertEquals(179f, interp.targetYaw);

        // A new position restarts the steps; a missing yaw keeps the running target's yaw.
        PositionSyncHandler.applyState(level, state, new Vec3(5, 64, 0), null, null, null, null);
        assertEquals(3, interp.steps);
        assertEquals(179f, interp.targetYaw);
        assertEquals(new EntityPosition(5, 64, 0), interp.targetPosition);
    }

    @Test
    void smoothPathStartsAtTheEntityAndChainsOnTheRunningTarget() {
        RegistryContext level = level(true);
        EntityExtraState state = player();
        PositionSyncHandler.applyState(level, state, new Vec3(3, 64, 0), null, 30f, 0f, null);
        AnimationPath path = state.interpolation.animation;
        assertEquals(state.position, path.start());
        assertEquals(List.of(new AnimationSegment(new EntityPosition(3, 64, 0), 30f, 0f, 3)), path.segments());

        PositionSyncHandler.applyState(level, state, new Vec3(6, 64, 0), null, null, null, null);
        path = state.interpolation.animation;
        assertEquals(state.position, path.start());
        assertEquals(List.of(new AnimationSegment(new EntityPosition(3, 64, 0), 30f, 0f, 3),
                new AnimationSegment(new EntityPosition(6, 64, 0), 30f, 0f, 3)), path.segments());
    }

    @Test
    void pathSegmentsShareTheTurnByRunningTicksAndEndAtThePath() {
        EntityExtraState state = player();
        List<PathEntry> moves = List.of(new PathEntry(new EntityPosition(1, 64, 0), 2),
                new PathEntry(new EntityPosition(2, 64, 0), 3), new PathEntry(new EntityPosition(3, 64, 0), 5));
        PositionSyncHandler.applyState(level(true), state, new Vec3(9, 64, 9), moves, 100f, 0f, null);
        List<AnimationSegment> segments = state.interpolation.animation.segments();
        assertEquals(3, segments.size());
        float[] yaws = {20f, 50f, 100f};
        for (int i = 0; i < 3; i++) {
            assertEquals(moves.get(i).position(), segments.get(i).position());
            assertEquals(moves.get(i).ticks(), segments.get(i).ticks());
            assertEquals(yaws[i], segments.get(i).yaw(), 1e-4f);
        }
        assertEquals(new EntityPosition(3, 64, 0), state.interpolation.targetPosition);
    }

    @Test
    void moveByShiftsTheTargetOnlyWhenFreeButAlwaysTheAnchor() {
        EntityExtraState state = player();
        InterpolationState interp = state.interpolation;
        interp.anchorPosition = state.position;
        AnimationPath path = new AnimationPath(state.position, 0f, 0f,
                List.of(new AnimationSegment(new EntityPosition(2, 64, 0), 0f, 0f, 3)), 0f);
        interp.animation = path;

        PositionSyncHandler.moveBy(state, new Vec3(1, 0, 0), (Predicate<Vec3>) v -> false, null);
        assertEquals(new EntityPosition(0, 64, 0), interp.targetPosition);
        assertSame(path, interp.animation);
        assertEquals(new EntityPosition(1, 64, 0), interp.anchorPosition);

        PositionSyncHandler.moveBy(state, new Vec3(1, 0, 0), (Predicate<Vec3>) v -> true, null);
        assertEquals(new EntityPosition(1, 64, 0), interp.targetPosition);
        assertEquals(new EntityPosition(1, 64, 0), interp.animation.start());
        assertEquals(new EntityPosition(3, 64, 0), interp.animation.segments().get(0).position());
        assertEquals(new EntityPosition(2, 64, 0), interp.anchorPosition);

        interp.anchorPosition = null;
        PositionSyncHandler.moveBy(state, new Vec3(1, 0, 0), (Predicate<Vec3>) v -> true, null);
        assertNull(interp.anchorPosition);
    }

    /** A tracked player at (0, 64, 0), its interpolation target at its first pose. */
    private static EntityExtraState player() {
        EntityExtraState state = new EntityExtraState();
        state.entityId = 5;
        state.uuid = UUID.randomUUID();
        state.name = "remote";
        state.position = new EntityPosition(0, 64, 0);
        state.previousPosition = state.position;
        state.serverPosition = state.position;
        state.positionBase = state.position;
        state.poseName = "STANDING";
        state.interpolation.targetPosition = state.position;
        return state;
    }

    /** A client with 3 interpolation steps and a 2 degree angle tolerance. */
    private static RegistryContext level(boolean smooth) {
        InterpolationSettings settings = new InterpolationSettings(3, 2f, InterpolationMode.WHOLE_TICK);
        return new RegistryContext() {
            @Override
            public boolean interpolateFirst() {
                return false;
            }

            @Override
            public boolean smoothInterpolation() {
                return smooth;
            }

            @Override
            public InterpolationSettings interpolationSettings() {
                return settings;
            }
        };
    }

    private static PositionSyncHandler handler(RegistryContext level, EntityExtraState state) {
        ClientContext context = new ClientContext();
        context.client = () -> level;
        return new PositionSyncHandler(context, state, null, null);
    }
}
