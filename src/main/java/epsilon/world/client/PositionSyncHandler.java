/*
 * Keeps one entity's client-side position, rotation and head yaw in step with movement events, and
 * advances its interpolation once per tick. handlePacket turns each event (delta-encoded paths,
 * absolute positions, relative teleports, head rotations) into a new stored server position. It
 * then either hands the new target to applyState or snaps the entity there, and recurses into the
 * event's chained next event. tick copies the current pose into the previous pose, runs advance in
 * an order the level picks, pushes changes through short-lived ChunkManager sessions, then wraps
 * angles and clamps the position. A lazily created MovementTracker is shared by tick, setLocked
 * and the collision predicates, and it is flushed and closed before each session is opened.
 */
package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.RegistryContext;
import ac.epsilon.ClientCallback;
import ac.epsilon.ListUtils;
import ac.epsilon.EntityPosition;
import ac.epsilon.VehicleSyncData;
import ac.epsilon.PathEntry;
import ac.epsilon.PowerEvent;
import ac.epsilon.ClientEvent;
import ac.epsilon.PositionSyncData;
import ac.epsilon.EntityExtraState;
import ac.epsilon.BootstrapHost;
import ac.epsilon.AttributeType;
import ac.epsilon.TeleportTarget;
import ac.epsilon.InterpolationSettings;
import ac.epsilon.InterpolationMode;
import ac.epsilon.AnimationPath;
import ac.epsilon.AnimationSegment;
import ac.epsilon.HeadRotationEvent;
import ac.epsilon.TeleportSyncData;
import ac.epsilon.IdleEvent;
import ac.epsilon.InterpolationState;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/**
 * Applies position, rotation and head-rotation events to an entity's client-side state and
 * advances its interpolation every tick.
 */
final class PositionSyncHandler implements AutoCloseable {

    /**
     * Supplies the client, the world (tracked entities, vehicles, player infos, closed flag) and
     * the frame timer used for the partial tick.
     */
    private final ClientContext context;
    /**
     * Taken from the client once, in the constructor; its flags choose both the order of steps in
     * tick and whether interpolation runs on animation paths or on linear steps.
     */
    private final RegistryContext level;
    /**
     * The single mutable entity record that every instance method reads and writes; the static
     * helpers receive it as a parameter instead.
     */
    private final EntityExtraState state;
    /**
     * Each get() is cast to ChunkManager and used in try-with-resources, so every call must hand
     * out a fresh session that may be closed after its commit.
     */
    private final Supplier sessionFactory;
    /**
     * Work counter that may be null; each addWork call in this class is guarded by a null check,
     * and the counter is passed on unchanged to the static helpers.
     */
    private final ClientCallback progress;
    /**
     * Lazily created by tick, setLocked or a collision predicate; null means no tracker is open,
     * and every path that closes it also sets it back to null so the next user makes a new one.
     */
    private MovementTracker tracker;

    /**
     * Stores the collaborators and captures the level once, so a later level change on the client
     * is not seen by this handler.
     */
    PositionSyncHandler(ClientContext context, EntityExtraState state, Supplier sessionFactory, ClientCallback progress) {
        this.context = context;
        this.level = context.client.level();
        this.state = state;
        this.sessionFactory = sessionFactory;
        this.progress = progress;
    }

    /**
     * Applies a movement event (and any event nested in it) to the entity state.
     *
     * @param packet the event to apply
     * @return {@code true} if the event type was handled
     */
    boolean handlePacket(ClientEvent packet) {
        // Pattern switch on the event type: handled types return true, anything else falls to
        // default and returns false. Each handled branch first applies its own data and then calls
        // handlePacket on data.next(), so a chain is processed head first, in order.
        switch (packet) {
            // Vehicle sync comes in two forms: no path, with at most one delta-encoded position,
            // or a path whose entries are each encoded as a delta from the entry before.
            case VehicleSyncData data -> {
                if (data.path() == null || data.path().isEmpty()) {
                    Vec3 full = null;
                    if (data.position() != null) {
                        // The delta is decoded against the last known server position, not the
                        // displayed one, so deltas keep accumulating on the authoritative value.
                        VecDeltaCodec decoder = new VecDeltaCodec();
                        decoder.setBase(toVec3(state.serverPosition));
                        EntityPosition pos = data.position();
                        // Each component is scaled by a constant and cast to long, which truncates
                        // toward zero: a scaled 2.9 becomes 2 and a scaled -2.9 becomes -2, so
                        // fractional units are dropped before decoding.
                        full = decoder.decode((long) (pos.x() * doubleConstant5()), (long) (pos.y() * doubleConstant2()),
                                (long) (pos.z() * doubleConstant3()));
                        // The decoded point becomes the new server position, so the next delta
                        // event is decoded against it.
                        state.serverPosition = toPosition(full);
                    }
                    // Only a position or a yaw triggers applyState; an event carrying only a pitch
                    // leaves the state untouched. When full is null, applyState keeps the current
                    // destination and changes only the rotation.
                    if (full != null || data.yRot() != null) {
                        applyState(level, state, full, null, data.yRot(), data.xRot(), progress);
                    }
                } else {
                    // The decoder starts at the server position and its base is moved to each
                    // decoded point in turn, so the path entries form a chain of relative steps.
                    VecDeltaCodec decoder = new VecDeltaCodec();
                    decoder.setBase(toVec3(state.serverPosition));
                    // Builds absolute path entries with the same tick counts; for example,
                    // starting at (0,0,0), a first entry decoding to (1,0,0) makes the second
                    // entry relative to (1,0,0).
                    List abs = new ArrayList<>(data.path().size());
                    if (progress != null) {
                        progress.addWork(data.path().size());
                    }
                    for (PathEntry entry : data.path()) {
                        EntityPosition rel = entry.position();
                        Vec3 full = decoder.decode((long) (rel.x() * doubleConstant2()), (long) (rel.y() * doubleConstant3()),
                                (long) (rel.z() * doubleConstant4()));
                        abs.add(new PathEntry(toPosition(full), entry.ticks()));
                        decoder.setBase(full);
                    }
                    // The path is non-empty in this branch, so getLast returns the final decoded
                    // point, and that point becomes the new server position.
                    state.serverPosition = ((PathEntry) abs.getLast()).position();
                    // The last point is passed as pos, but applyState takes the destination from
                    // the end of the path whenever one is given, so both agree.
                    applyState(level, state, toVec3(state.serverPosition), abs, data.yRot(), data.xRot(), progress);
                }
                handlePacket(data.next());
            }
            // Absolute position sync: the server position is stored unconditionally, whether the
            // entity then interpolates or snaps.
            case PositionSyncData data -> {
                Vec3 target = toVec3(data.position());
                state.serverPosition = data.position();
                // Interpolates only for a tracked entity whose squared distance to the target is
                // within a constant threshold; any other case snaps. Written as !(d > limit), a
                // NaN distance counts as within range, because every comparison with NaN is false.
                if (context.world.trackedEntities.contains(state.entityId)
                        && !(toVec3(state.position).distanceToSqr(target) > doubleConstant5())) {
                    applyState(level, state, target, data.path(), data.yRot(), data.xRot(), progress);
                } else {
                    // Snap: the position object is replaced only when a coordinate differs, and
                    // yaw and pitch are taken only when finite, so NaN or infinite angles keep the
                    // old values.
                    Vec3 vec = target;
                    if (state.position.x() != vec.x || state.position.y() != vec.y || state.position.z() != vec.z) {
                        state.position = toPosition(vec);
                    }
                    float yaw = data.yRot();
                    float pitch = data.xRot();
                    if (Float.isFinite(yaw)) {
                        state.yaw = yaw;
                    }
                    if (Float.isFinite(pitch)) {
                        // Java's % keeps the sign of the dividend, so a negative pitch stays
                        // negative after wrapping and is then clamped between two constants.
                        state.pitch = Math.clamp(pitch % floatConstant8(), floatConstant9(), floatConstant10());
                    }
                    // The previous pose is set equal to the new one, so the jump leaves no
                    // previous-to-current difference for this tick.
                    state.previousPosition = state.position;
                    state.previousYaw = state.yaw;
                    state.previousPitch = state.pitch;
                }

                // When no interpolation is running after this event, the new pose is pushed to a
                // session at once through flushToServer.
                if (!state.interpolation.isActive()) {
                    flushToServer();
                }
                handlePacket(data.next());
            }
            // Teleport: the relative flags are unpacked from the mask, and the base pose is the
            // pending interpolation target if one is active, so relative offsets stack on the
            // destination the entity is already heading to.
            case TeleportSyncData data -> {
                TeleportTarget diff = data.target();
                Set relatives = Relative.unpack(diff.relatives().getFullMask());
                boolean interpolating = state.interpolation.isActive();
                PositionMoveRotation current = new PositionMoveRotation(
                        toVec3(interpolating ? state.interpolation.targetPosition : state.position),
                        Vec3.ZERO,
                        interpolating ? state.interpolation.targetYaw : state.yaw,
                        interpolating ? state.interpolation.targetPitch : state.pitch);
                PositionMoveRotation relative = new PositionMoveRotation(
                        new Vec3(diff.x(), diff.y(), diff.z()),
                        new Vec3(diff.deltaX(), diff.deltaY(), diff.deltaZ()),
                        diff.yRot(),
                        diff.xRot());

                // calculateAbsolute adds the teleport values on relative axes and replaces the
                // base values on the others.
                PositionMoveRotation target = PositionMoveRotation.calculateAbsolute(current, relative, relatives);
                // The move snaps when the squared distance from the base to the result exceeds a
                // constant, and otherwise goes through normal interpolation.
                boolean snap = current.position().distanceToSqr(target.position()) > doubleConstant3();
                if (snap) {
                    // Same snap rule as for position sync: replace the position only if it
                    // changed, and accept only finite angles.
                    Vec3 vec = target.position();
                    if (state.position.x() != vec.x || state.position.y() != vec.y || state.position.z() != vec.z) {
                        state.position = toPosition(vec);
                    }
                    float yaw = target.yRot();
                    float pitch = target.xRot();
                    if (Float.isFinite(yaw)) {
                        state.yaw = yaw;
                    }
                    if (Float.isFinite(pitch)) {
                        state.pitch = Math.clamp(pitch % floatConstant11(), floatConstant12(), floatConstant13());
                    }
                    // The previous pose gets the same teleport, so relative axes keep their
                    // previous-to-current offset. With x relative by 2, previous x 5 and base x 6,
                    // previous becomes 7 and current 8; absolute axes make both equal.
                    PositionMoveRotation base = new PositionMoveRotation(
                            toVec3(state.previousPosition),
                            Vec3.ZERO,
                            state.previousYaw,
                            state.previousPitch);
                    PositionMoveRotation authoritative = PositionMoveRotation.calculateAbsolute(base, relative, relatives);
                    state.previousPosition = toPosition(authoritative.position());
                    state.previousYaw = authoritative.yRot();
                    state.previousPitch = authoritative.xRot();
                } else {
                    // A short move interpolates; the delta velocity carried in target is not
                    // passed on.
                    applyState(level, state, target.position(), null, target.yRot(), target.xRot(), progress);
                }
                // Chained events are applied before the snap is flushed, so the single session
                // sync reflects the whole chain.
                handlePacket(data.next());
                if (snap) {
                    flushToServer();
                }
            }
            // Idle events carry nothing to apply, but they still count as handled.
            case IdleEvent data -> {
            }
            // The head yaw is not set directly: the target is stored and the step count reset to a
            // constant, and tick then eases headYaw toward the target over that many ticks.
            case HeadRotationEvent data -> {
                state.targetHeadYaw = data.headYaw();
                state.headLerpSteps = intConstant14();
            }
            // Power events are accepted without changing any state.
            case PowerEvent ack -> {
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Releases the movement tracker if one is open. */
    @Override
    public void close() {
        // Closing twice is harmless, because the first call sets tracker to null.
        if (tracker == null) {
            return;
        }
        tracker.close();
        tracker = null;
    }

    /**
     * Closes the movement tracker and syncs the entity through a fresh session, unless the world
     * is already closed.
     */
    private void flushToServer() {
        // Once the world is closed, nothing is synced and an open tracker is left as it is.
        if (context.world.isClosed()) {
            return;
        }

        // The tracker is flushed and closed before the session opens, so its pending work lands
        // first and the two never hold the entity at once.
        if (tracker != null) {
            tracker.flush();
            tracker.close();
            tracker = null;
        }
        // try-with-resources closes the session even if the sync or the commit throws.
        try (ChunkManager session = (ChunkManager) sessionFactory.get()) {
            VehicleSyncHandler.syncRiderPosition(session.entity(state.entityId), session);
            session.commit();
        }
    }

    /**
     * Per-tick update: advances interpolation, refreshes spectator and lock state, syncs pending
     * changes, wraps rotations and clamps the position.
     *
     * @param relay receives the entity's block position after each step
     */
    void tick(EntityTrackerHolder relay) {
        // The pose is copied into the previous pose first, so every change made later in this tick
        // shows up as the previous-to-current difference.
        state.previousPosition = state.position;
        state.previousYaw = state.yaw;
        state.previousPitch = state.pitch;

        // Two orders of the same steps: interpolate-first advances before the spectator, lock,
        // sleep and attribute updates, using the timer's partial tick; the other order advances
        // last, using a constant partial tick.
        if (level.interpolateFirst()) {
            if (state.interpolation.isActive()) {
                // The collision predicate opens the tracker on demand, so advance may create it
                // mid-step; it then stays open for EntityTicker later in this tick.
                advance(level, state, (Predicate<Vec3>) target -> {
                    if (tracker == null) {
                        tracker = new MovementTracker(context, state, sessionFactory);
                    }
                    return tracker.canMoveTo(target);
                }, context.timer.partialTick(), progress);
                // Sent only when interpolation moved the entity; the relay receives the block
                // position again after each later step.
                relay.sendSectionPosition(state.entityId, BlockPos.containing(toVec3(state.position)));
            }

            // An entry in the world's vehicle map, or spectator mode, forces the lock off, which
            // also clears the locked block.
            boolean releasing = context.world.vehicles.get(state.entityId) != null;
            state.spectator = isSpectator(context, state);
            if (state.spectator || releasing) {
                setLocked(false);
            }

            // hasInput returns true when any input is set.
            if (hasInput(state)) {
                if (tracker != null) {
                    tracker.flush();
                    tracker.close();
                    tracker = null;
                }
                try (ChunkManager session = (ChunkManager) sessionFactory.get()) {
                    session.entity(state.entityId).tickUsingItem();
                    session.commit();
                }
            }

            if (state.blockPosDirty && state.sleepingPos != null) {
                syncSleepingPos();
            }
            // The dirty flag is cleared even when sleepingPos is null, so a block change made without
            // a position is dropped.
            state.blockPosDirty = false;
            relay.sendSectionPosition(state.entityId, BlockPos.containing(toVec3(state.position)));

            // Effects are blended every tick, whatever the interpolation state.
            state.effects = EffectSync.blendEffects(state.effects);
            // In this order the previous head yaw is copied after interpolation; the other order
            // copies it before any step.
            state.previousHeadYaw = state.headYaw;

            // A dimension refresh needs a session, so the tracker is flushed and closed first, as
            // with every other session in this class.
            if (state.attributesChanged) {
                if (tracker != null) {
                    tracker.flush();
                    tracker.close();
                    tracker = null;
                }
                try (ChunkManager session = (ChunkManager) sessionFactory.get()) {
                    session.entity(state.entityId).refreshDimensions();
                    session.commit();
                }
            }
        } else {
            // Same steps as the interpolate-first branch, except that the head yaw is copied first
            // and interpolation runs last.
            state.previousHeadYaw = state.headYaw;

            boolean releasing = context.world.vehicles.get(state.entityId) != null;
            state.spectator = isSpectator(context, state);
            if (state.spectator || releasing) {
                setLocked(false);
            }

            if (state.blockPosDirty && state.sleepingPos != null) {
                syncSleepingPos();
            }
            state.blockPosDirty = false;
            relay.sendSectionPosition(state.entityId, BlockPos.containing(toVec3(state.position)));

            state.effects = EffectSync.blendEffects(state.effects);

            if (state.attributesChanged) {
                if (tracker != null) {
                    tracker.flush();
                    tracker.close();
                    tracker = null;
                }
                try (ChunkManager session = (ChunkManager) sessionFactory.get()) {
                    session.entity(state.entityId).refreshDimensions();
                    session.commit();
                }
            }

            // Advances with a constant partial tick instead of the timer's value, the only
            // difference from the first branch's call.
            if (state.interpolation.isActive()) {
                advance(level, state, (Predicate<Vec3>) target -> {
                    if (tracker == null) {
                        tracker = new MovementTracker(context, state, sessionFactory);
                    }
                    return tracker.canMoveTo(target);
                }, floatConstant15(), progress);
            }
            relay.sendSectionPosition(state.entityId, BlockPos.containing(toVec3(state.position)));
        }

        // Ease the head yaw toward its target over the remaining steps.
        if (state.headLerpSteps > 0) {
            // rotLerp turns the short way round. With n steps left the fraction is a constant
            // divided by n, so the final step (n = 1) uses the constant itself, and the step count
            // then drops by one.
            state.headYaw = (float) Mth.rotLerp(doubleConstant16() / state.headLerpSteps, state.headYaw, state.targetHeadYaw);
            state.headLerpSteps--;
        }

        if (!level.interpolateFirst()) {
            // Input changes are synced here only in this order. The interpolate-first branch syncs
            // through hasInput instead.
            if (state.inputChanged || state.inputTicks != 0 || state.inputStrength != floatConstant17()) {
                if (tracker != null) {
                    tracker.flush();
                    tracker.close();
                    tracker = null;
                }
                try (ChunkManager session = (ChunkManager) sessionFactory.get()) {
                    session.entity(state.entityId).tickUsingItem();
                    session.commit();
                }
            }
        }

        // EntityTicker always receives an open tracker; it is created here if no earlier step
        // opened one.
        if (tracker == null) {
            tracker = new MovementTracker(context, state, sessionFactory);
        }
        EntityTicker.tick(context, state, tracker);

        // The previous angle is shifted by whole steps until the difference to the current angle
        // lies in a half-open range bounded by two constants, so blending between previous and
        // current takes the short way.
        while (state.yaw - state.previousYaw < floatConstant18()) {
            state.previousYaw -= floatConstant19();
        }
        while (state.yaw - state.previousYaw >= floatConstant20()) {
            state.previousYaw += floatConstant8();
        }
        while (state.pitch - state.previousPitch < floatConstant18()) {
            state.previousPitch -= floatConstant19();
        }
        while (state.pitch - state.previousPitch >= floatConstant20()) {
            state.previousPitch += floatConstant8();
        }
        // The same unwrapping applied to the head yaw pair.
        while (state.headYaw - state.previousHeadYaw < floatConstant18()) {
            state.previousHeadYaw -= floatConstant19();
        }
        while (state.headYaw - state.previousHeadYaw >= floatConstant20()) {
            state.previousHeadYaw += floatConstant8();
        }

        // While sleeping, yaw is kept (only a finite value is written back) and pitch is set from
        // a constant, wrapped and then clamped.
        if (state.sleepingPos != null) {
            float yaw = state.yaw;
            float pitch = floatConstant21();
            if (Float.isFinite(yaw)) {
                state.yaw = yaw;
            }
            if (Float.isFinite(pitch)) {
                state.pitch = Math.clamp(pitch % floatConstant19(), floatConstant22(), floatConstant23());
            }
        }

        // Scale is recomputed from the attribute map only when marked dirty, passed through the
        // attribute's sanitizeValue.
        if (state.scaleDirty) {
            state.scale = (float) EntityDataBridge.holderOf(AttributeType.SCALE).value().sanitizeValue(state.attributeMap().getValue(AttributeType.SCALE));
        }
        // Max health is read every tick, but health is lowered only when the max-health flag is
        // set and health exceeds the new maximum.
        float maxHealth = (float) EntityDataBridge.holderOf(AttributeType.MAX_HEALTH).value().sanitizeValue(state.attributeMap().getValue(AttributeType.MAX_HEALTH));

        if (state.maxHealthDirty && state.health > maxHealth) {
            state.health = Mth.clamp(state.health, floatConstant21(), maxHealth);
        }
        // Both flags are cleared after use, so each change is applied exactly once.
        state.scaleDirty = false;
        state.maxHealthDirty = false;
        // Only x and z are clamped, to constant bounds; y is never limited here, and the position
        // object is replaced only when a clamp actually changed a value.
        double x = Mth.clamp(state.position.x(), doubleConstant24(), doubleConstant25());
        double z = Mth.clamp(state.position.z(), doubleConstant26(), doubleConstant27());
        if (x != state.position.x() || z != state.position.z()) {
            Vec3 vec = new Vec3(x, state.position.y(), z);
            if (state.position.x() != vec.x || state.position.y() != vec.y || state.position.z() != vec.z) {
                state.position = toPosition(vec);
            }
        }
        // The final position goes to the relay; the tracker is flushed but left open, so the next
        // tick reuses it.
        relay.sendSectionPosition(state.entityId, BlockPos.containing(toVec3(state.position)));
        if (tracker != null) {
            tracker.flush();
        }
    }

    /** Closes the movement tracker and syncs the stored block position through a fresh session. */
    private void syncSleepingPos() {
        // The tracker is closed before the session, as in flushToServer.
        if (tracker != null) {
            tracker.flush();
            tracker.close();
            tracker = null;
        }
        try (ChunkManager session = (ChunkManager) sessionFactory.get()) {
            // sleepingPos holds a packed long, unpacked with BlockPos.of.
            session.entity(state.entityId).checkSleepPos(BlockPos.of(state.sleepingPos));
            session.commit();
        }
    }

    /**
     * Returns false only when there is no active input and both strength and offset equal their
     * resting constants. Because == is used, a NaN strength or offset never matches and counts as
     * input.
     */
    static boolean hasInput(EntityExtraState state) {
        return !(state.activeInput == null && state.inputStrength == floatConstant28()
                && state.inputOffset == floatConstant29());
    }

    /**
     * Sets the lock flag. Turning it off clears the locked block; turning it on asks the movement
     * tracker for the block to lock to.
     */
    private void setLocked(boolean locked) {
        // Locking on never clears the block on its first miss. Starting with lockMissing false, a
        // null lookup keeps the old lockedBlock and sets lockMissing; a second consecutive null
        // then clears it, and a found block replaces it straight away.
        state.locked = locked;
        if (!locked) {
            state.lockMissing = false;
            state.lockedBlock = null;
            return;
        }
        if (tracker == null) {
            tracker = new MovementTracker(context, state, sessionFactory);
        }
        Long blockPos = tracker.findLockedBlock();
        if (blockPos != null || state.lockMissing) {
            state.lockedBlock = blockPos;
        }
        state.lockMissing = blockPos == null;
    }

    /** Whether the player is in spectator mode; the player info is looked up once and cached. */
    static boolean isSpectator(ClientContext context, EntityExtraState state) {
        // Only a found entry is cached: when the lookup returns null the field stays null and the
        // lookup repeats on the next call.
        if (state.playerInfo == null) {
            state.playerInfo = context.world.playerInfos().get(state.uuid);
        }
        return state.playerInfo != null && state.playerInfo.gameMode() == GameMode.SPECTATOR;
    }

    /**
     * Starts interpolating toward a new position and rotation.
     *
     * @param level the level the entity is in
     * @param state the entity state to update
     * @param pos the new position, or {@code null} to keep the current one
     * @param path path entries leading to the new position, or {@code null}
     * @param newYaw the new yaw, or {@code null} to keep the current yaw
     * @param newPitch the new pitch, or {@code null} to keep the current pitch
     * @param progress work counter, or {@code null}
     */
    static void applyState(RegistryContext level, EntityExtraState state, Vec3 pos, List path, Float newYaw, Float newPitch, ClientCallback progress) {
        // The start pose is the pending target while interpolating, so successive events chain
        // from the last destination instead of from the displayed position.
        InterpolationState interp = state.interpolation;
        InterpolationSettings settings = InterpolationSettings.of(level);

        boolean liveInterp = interp.isActive();
        EntityPosition fromPos = liveInterp ? interp.targetPosition : state.position;
        Vec3 fromVec = toVec3(fromPos);
        float fromYaw = liveInterp ? interp.targetYaw : state.yaw;
        float fromPitch = liveInterp ? interp.targetPitch : state.pitch;

        float yaw = newYaw != null ? newYaw : fromYaw;
        float pitch = newPitch != null ? newPitch : fromPitch;

        // The destination is the end of the path if one is given, else the given position, else
        // the current one.
        Vec3 toVec;
        if (path != null && !path.isEmpty()) {
            toVec = toVec3(((PathEntry) path.getLast()).position());
        } else if (pos != null) {
            toVec = pos;
        } else {
            toVec = fromVec;
        }

        // A repeated event that matches the live target's position exactly and its angles within
        // the settings' tolerance changes nothing, not even the anchor.
        if (liveInterp && settings.sameAngle(interp.targetYaw, yaw) && settings.sameAngle(interp.targetPitch, pitch)
                && toVec3(interp.targetPosition).equals(toVec)) {
            return;
        }

        // Smooth mode appends new segments to the current animation; an idle animation is first
        // given the entity's current pose as its start.
        if (level.smoothInterpolation()) {
            AnimationPath prev = interp.animation == null ? AnimationPath.EMPTY : interp.animation;
            if (!liveInterp) {
                prev = prev.withStart(state.position, state.yaw, state.pitch);
            }

            // buildSegments produces the new segments, and the work counter is charged for the
            // existing and the new segments together.
            List resolved = buildSegments(toVec, path, yaw, pitch, interp, settings.steps(), progress);
            if (progress != null) {
                progress.addWork(ListUtils.combinedSize(prev.segments(), resolved.size()));
            }

            interp.animation = prev.append(resolved);
        } else {
            // Linear mode restarts the step countdown from the settings on each accepted event, so
            // every event takes a full set of steps to reach its target.
            interp.steps = settings.steps();
        }

        // The destination and the anchor are written last. The anchor records the pose at this
        // moment, so advance can tell movement made elsewhere from its own steps.
        interp.targetPosition = toPosition(toVec);
        interp.targetYaw = yaw;
        interp.targetPitch = pitch;
        interp.anchorPosition = state.position;
        interp.anchorYaw = state.yaw;
        interp.anchorPitch = state.pitch;
    }

    /**
     * Turns the path entries into animation segments. Without a path, or when the destination
     * equals the current target, a single segment to {@code toVec} is returned. When the rotation
     * changed, each segment's rotation is blended by its share of the total ticks.
     */
    private static List buildSegments(Vec3 toVec, List path, float baseYaw, float basePitch,
                                        InterpolationState interp, int duration, ClientCallback progress) {
        // One segment over the full duration covers three cases: no path, an empty path, or a
        // destination equal to the current target. In the last case the path is ignored even when
        // present.
        if (toVec.equals(toVec3(interp.targetPosition)) || path == null || path.isEmpty()) {
            if (progress != null) {
                progress.addWork(1);
            }
            return List.of(new AnimationSegment(toPosition(toVec), baseYaw, basePitch, duration));
        }

        AnimationSegment[] resolved = new AnimationSegment[path.size()];

        // Angles are compared exactly; any difference, however small, makes each segment carry a
        // blended rotation.
        boolean anglesChanged = baseYaw != interp.targetYaw || basePitch != interp.targetPitch;
        if (progress != null) {
            // Work charged per segment is a constant multiple when angles change and 1 otherwise.
            progress.addWork((anglesChanged ? intConstant30() : 1) * resolved.length);
        }

        // Unchanged angles: each segment keeps its position and ticks and carries the final yaw
        // and pitch.
        if (!anglesChanged) {
            for (int i = 0; i < resolved.length; i++) {
                PathEntry seg = (PathEntry) path.get(i);
                resolved[i] = new AnimationSegment(seg.position(), baseYaw, basePitch, seg.ticks());
            }
            return List.of(resolved);
        }

        // Total ticks over the whole path, the denominator for each segment's share.
        int totalTicks = 0;
        for (PathEntry seg : (List<PathEntry>) path) {
            totalTicks += seg.ticks();
        }

        int elapsed = 0;
        for (int i = 0; i < resolved.length; i++) {
            PathEntry seg = (PathEntry) path.get(i);
            elapsed += seg.ticks();
            // The fraction is cumulative: ticks 2 and 2 give 0.5 then 1.0, so the last segment
            // lands exactly on the new angles. If every entry has zero ticks, 0/0 makes the
            // fraction NaN.
            float progressFrac = (float) elapsed / (float) totalTicks;
            resolved[i] = new AnimationSegment(
                    seg.position(),
                    Mth.rotLerp(progressFrac, interp.targetYaw, baseYaw),
                    Mth.lerp(progressFrac, interp.targetPitch, basePitch),
                    seg.ticks());
        }
        return List.of(resolved);
    }

    /**
     * Moves the interpolation target by {@code offset} if the collision check allows it, and always
     * moves the anchor position.
     *
     * @param state the entity state whose interpolation is moved
     * @param offset the offset
     * @param collision tests whether the moved target is allowed
     * @param progress work counter, or {@code null}
     */
    static void moveBy(EntityExtraState state, Vec3 offset, Predicate collision, ClientCallback progress) {
        // The target moves only when the collision predicate accepts the shifted point; the
        // animation is translated with it, and its segments are charged as work.
        InterpolationState interp = state.interpolation;
        Vec3 repositioned = toVec3(interp.targetPosition).add(offset);
        if (collision.test(repositioned)) {
            interp.targetPosition = toPosition(repositioned);
            if (interp.animation != null) {
                if (progress != null) {
                    progress.addWork(interp.animation.segments().size());
                }
                interp.animation = interp.animation.translate(toPosition(offset));
            }
        }
        // The anchor moves whether or not the target did. If the caller shifts state.position by
        // the same offset, advance then sees no extra correction.
        if (interp.anchorPosition != null) {
            interp.anchorPosition = toPosition(toVec3(interp.anchorPosition).add(offset));
        }
    }

    /**
     * Advances the interpolation by one step, either along the animation path or by stepping
     * linearly toward the target over the remaining steps.
     *
     * @param level the level the entity is in
     * @param state the entity state whose interpolation is advanced
     * @param collision tests whether a moved target is allowed
     * @param partialTick the partial tick passed to the animation
     * @param progress work counter, or {@code null}
     */
    static void advance(RegistryContext level, EntityExtraState state, Predicate collision, float partialTick, ClientCallback progress) {
        // Smooth mode follows the animation path; linear mode steps toward the target with a
        // shrinking count.
        InterpolationState interp = state.interpolation;

        if (level.smoothInterpolation()) {
            AnimationPath animation = interp.animation;
            // With no animation there is nothing to follow; an unready animation is only stepped,
            // and the pose is left unchanged this tick.
            if (animation == null) {
                return;
            }
            if (!animation.isReady()) {
                interp.animation = animation.step();
                return;
            }

            // Collects the work done while folding corrections and compacting, reported in one
            // addWork call.
            int advanceWork = 0;
            // Carry over any movement and rotation applied to the entity since the last step.
            if (interp.anchorPosition != null) {
                // Movement since the last step (position minus anchor) is folded into the target
                // and the animation, but only when it exceeds a squared threshold and the
                // collision predicate accepts the moved target.
                Vec3 correction = toVec3(state.position).subtract(toVec3(interp.anchorPosition));
                Vec3 folded = toVec3(interp.targetPosition).add(correction);
                if (correction.lengthSqr() > doubleConstant31() && collision.test(folded)) {
                    interp.targetPosition = toPosition(folded);
                    advanceWork += animation.segments().size();
                    animation = animation.translate(toPosition(correction));
                }
                // Rotation since the last step is always folded into the target angles and the
                // animation, with no threshold or collision check.
                float yawSeam = state.yaw - interp.anchorYaw;
                float pitchSeam = state.pitch - interp.anchorPitch;
                interp.targetYaw += yawSeam;
                interp.targetPitch += pitchSeam;
                AnimationPath rotated = animation.rotate(yawSeam, pitchSeam);
                advanceWork += animation.segments().size();
                // A rotated path with a different segment list counts its segments once more as
                // work; an unchanged list adds nothing extra.
                if (rotated.segments() != animation.segments()) {
                    advanceWork += animation.segments().size();
                }
                animation = rotated;
            }

            // Compacting may drop segments, and the number dropped is added as work.
            AnimationPath compressed = animation.compact();
            if (progress != null) {
                progress.addWork(advanceWork + (animation.segments().size() - compressed.segments().size()));
            }
            animation = compressed;

            // The animation gives the position and angles for this step, falling back to the
            // target values it is given.
            Vec3 destination = toVec3(animation.positionAt(interp.targetPosition));
            if (state.position.x() != destination.x || state.position.y() != destination.y || state.position.z() != destination.z) {
                state.position = toPosition(destination);
            }
            // Yaw and pitch are wrapped with %, keeping the dividend's sign, and pitch is then
            // clamped; non-finite results are discarded.
            float yaw = animation.yawAt(interp.targetYaw) % floatConstant32();
            float pitch = animation.pitchAt(interp.targetPitch) % floatConstant19();
            if (Float.isFinite(yaw)) {
                state.yaw = yaw;
            }
            if (Float.isFinite(pitch)) {
                state.pitch = Math.clamp(pitch % floatConstant32(), floatConstant33(), floatConstant34());
            }

            // The animation is advanced by the partial tick in the level's mode, and the anchor is
            // reset to the pose just written, so the next call measures only new outside movement.
            interp.animation = animation.advance(partialTick, InterpolationMode.of(level));
            interp.anchorPosition = state.position;
            interp.anchorYaw = state.yaw;
            interp.anchorPitch = state.pitch;
            return;
        }

        // Zero or negative steps end linear interpolation: the anchor is cleared and the count
        // normalised to zero.
        if (interp.steps <= 0) {
            interp.anchorPosition = null;
            interp.steps = 0;
            return;
        }

        // The weight is a constant divided by the steps left, so it grows as steps run out. With x
        // at 0, a target at 9 and weight w, the new x is 9w.
        double weight = doubleConstant35() / interp.steps;
        Vec3 from = toVec3(interp.targetPosition);

        // Carry over any movement and rotation applied to the entity since the last step.
        if (interp.anchorPosition != null) {
            Vec3 delta = toVec3(state.position).subtract(toVec3(interp.anchorPosition));
            // Outside movement shifts the target only if the collision predicate accepts the
            // shifted point; rotation changes are carried over regardless.
            if (collision.test(from.add(delta))) {
                from = from.add(delta);
            }
            interp.targetYaw += state.yaw - interp.anchorYaw;
            interp.targetPitch += state.pitch - interp.anchorPitch;
        }

        // The possibly shifted target is stored back even when unchanged, so later steps aim at
        // it.
        interp.targetPosition = toPosition(from);
        Vec3 step = new Vec3(
                Mth.lerp(weight, state.position.x(), from.x),
                Mth.lerp(weight, state.position.y(), from.y),
                Mth.lerp(weight, state.position.z(), from.z));

        // Yaw uses rotLerp so it turns the short way round; pitch uses plain lerp.
        float yaw = (float) Mth.rotLerp(weight, state.yaw, interp.targetYaw);
        float pitch = (float) Mth.lerp(weight, state.pitch, interp.targetPitch);

        if (state.position.x() != step.x || state.position.y() != step.y || state.position.z() != step.z) {
            state.position = toPosition(step);
        }
        // Yaw and pitch are wrapped before storing, and pitch is wrapped again and clamped;
        // non-finite values keep the old angles.
        float wrappedYaw = yaw % floatConstant11();
        float wrappedPitch = pitch % floatConstant8();
        if (Float.isFinite(wrappedYaw)) {
            state.yaw = wrappedYaw;
        }
        if (Float.isFinite(wrappedPitch)) {
            state.pitch = Math.clamp(wrappedPitch % floatConstant19(), floatConstant22(), floatConstant23());
        }

        // One step is used up; when the count reaches zero, the next call clears the anchor.
        interp.steps--;

        // The anchor matches the position just written, so the next call's correction reflects
        // only movement made elsewhere.
        interp.anchorPosition = toPosition(step);
        interp.anchorYaw = state.yaw;
        interp.anchorPitch = state.pitch;
    }

    /**
     * Makes a new Vec3 on each call; a null position throws NullPointerException on the first
     * accessor.
     */
    static Vec3 toVec3(EntityPosition p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    /**
     * Copies a Vec3 into a new EntityPosition; the two conversions are used throughout to cross
     * between the state's type and the vector math.
     */
    static EntityPosition toPosition(Vec3 v) {
        return new EntityPosition(v.x, v.y, v.z);
    }

    /**
     * Each constant accessor resolves its value once: it reads its cell, and if the cell is empty
     * it calls the bootstrap through Linkage.constant and stores the value or the LinkageError.
     * Later calls return the stored value or rethrow the stored error.
     */
    private static int intConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        int.class,
                        -2810876360025937343L, -2114909796), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the bootstrap handle itself, found as a static method on BootstrapHost. A
     * reflective failure is turned into a matching LinkageError by Linkage.failure and stored like
     * any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap's type: (Lookup, String, Class, long, int) returning Object, matching the five
     * arguments each accessor passes to Linkage.constant.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class,
                int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * From here on each accessor's cell index is one more than the number in its name, because
     * cell 1 is taken by the bootstrap handle.
     */
    private static int intConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        int.class,
                        -1893206544932009222L, 1195633761), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double doubleConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        double.class,
                        8010944100865127678L, 459749808), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double doubleConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        double.class,
                        2237604277027760044L, 1606495180), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double doubleConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        double.class,
                        -3916134433499426774L, -1389233942), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double doubleConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        double.class,
                        -7645298618449103815L, -1581488896), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int intConstant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        int.class,
                        7694939647084489704L, 217585650), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        int.class,
                        281190226165088437L, 1274025785), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float floatConstant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        float.class,
                        9137581035488519648L, -815586551), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        float.class,
                        -813503623281027463L, -1485373365), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        float.class,
                        9184387519528181649L, 2004071412), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        float.class,
                        190108951496771911L, 1366541455), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        float.class,
                        -7937401856924465170L, 684541161), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        float.class,
                        -6247557777375073288L, 363780451), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int intConstant14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        int.class,
                        -4159665391386999561L, -1901524479), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float floatConstant15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        float.class,
                        -2759988181716503432L, -937569122), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double doubleConstant16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        double.class,
                        -175830282104693998L, 1469913414), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float floatConstant17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        float.class,
                        -1780794064588804436L, -677537030), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        float.class,
                        -8106774380109914477L, -647735674), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        float.class,
                        4865920378000570800L, 952717104), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant20() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        float.class,
                        -2095143713335695091L, -330837301), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        float.class,
                        4797689957724800462L, 1886021388), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        float.class,
                        -3228703436683669442L, -1410649385), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        float.class,
                        -5090210252900062827L, 1162227382), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double doubleConstant24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        double.class,
                        6453387984463718700L, -1802219845), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double doubleConstant25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        double.class,
                        4329005925888824763L, -1100169300), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double doubleConstant26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        double.class,
                        1540636748757895751L, -1284037141), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double doubleConstant27() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        double.class,
                        -5008485675340414673L, -205242709), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float floatConstant28() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        float.class,
                        -3104845071045521959L, 217585650), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant29() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        float.class,
                        6039093385282347365L, 739472049), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int intConstant30() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        int.class,
                        -2151750665708158890L, 667293430), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double doubleConstant31() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        double.class,
                        -8814578702446992438L, 869656705), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float floatConstant32() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        float.class,
                        5798938829478038297L, -1871175222), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant33() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        float.class,
                        2428783919696725597L, -1347720634), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatConstant34() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        float.class,
                        -1986841034336687602L, -175875107), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * The last accessor uses cell 36, the final slot of the 37-slot array.
     */
    private static double doubleConstant35() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        double.class,
                        8114920163995735208L, 694221642), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Holds the per-slot results for the constant accessors, and the helpers that invoke a
     * bootstrap and map its failures to LinkageError.
     */
    private static final class Linkage {

        /**
         * 37 slots: one for each constant accessor plus one for the bootstrap handle; an empty
         * slot means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        /**
         * Exactly one of value and error is meaningful: the accessors store either a value with a
         * null error, or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value,
                                                LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored in a slot. A thread that loses the race gets
         * the winner's result back, so all callers see the same value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed resolution is never retried.
         */
        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals the third argument.
         * Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first. The result
         * is passed through an identity handle of the requested class, so for int.class an Integer
         * is unboxed, and a wrong type fails with ClassCastException, which is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise the later checks win, so NoSuchFieldException gives NoSuchFieldError. The
         * underlying cause, or the exception itself, becomes the new error's cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it: the cast to T is erased, so checked
         * exceptions pass through unchecked, and the RuntimeException return type is never
         * reached.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}
