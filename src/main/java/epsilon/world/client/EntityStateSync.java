/*
 * Takes snapshots of a LivingEntity's client-side state as immutable records and writes them back,
 * reaching private fields through VarHandles that are built once when the class initializes. The
 * capture methods compare the live values with the previous snapshot and hand back that same
 * object when nothing differs, so callers can spot a change by reference; otherwise they build a
 * new record. The apply methods write a record's values back into the entity, a Mob's body control
 * or the swing helpers. Field names and int constants come from per-index LinkageCell slots in a
 * shared AtomicReferenceArray, filled on first use; a failure to link is stored and rethrown on
 * every later read.
 */
package epsilon.world.client;

import ac.epsilon.BodyControlState;
import ac.epsilon.HeadRotationState;
import ac.epsilon.LivingEntitySnapshot;
import ac.epsilon.WalkAnimationSnapshot;
import ac.epsilon.EntityExtraState;
import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.monster.Strider;

/**
 * Holds only static members; every method works on the entity or record passed to it and keeps no
 * per-entity state.
 */
final class EntityStateSync {
    /**
     * Resolved during static initialization. If its cell holds a LinkageError, that Error
     * propagates out of class init, the class is left unusable, and later uses fail with
     * NoClassDefFoundError.
     */
    private static final int linkSeed = linkSeedConstant();
    /**
     * The handles are built in declaration order during class init, each after its name helper has
     * linked that name. Each one's receiver class and value type must match the field it names, or
     * reads and writes through it will fail.
     */
    private static final VarHandle jumping = FieldHandles.findVarHandle(LivingEntity.class, jumpingFieldName(), boolean.class);
    private static final VarHandle noActionTime = FieldHandles.findVarHandle(LivingEntity.class, noActionTimeFieldName(), int.class);
    private static final VarHandle attackStrength = FieldHandles.findVarHandle(LivingEntity.class, attackStrengthFieldName(), float.class);
    private static final VarHandle swinging = FieldHandles.findVarHandle(LivingEntity.class, swingingFieldName(), boolean.class);
    /**
     * Looked up on Entity rather than LivingEntity, so the linked name must resolve on Entity; any
     * LivingEntity is still a valid receiver.
     */
    private static final VarHandle airSupply = FieldHandles.findVarHandle(Entity.class, airSupplyFieldName(), int.class);
    private static final VarHandle healthValue = FieldHandles.findVarHandle(LivingEntity.class, healthValueFieldName(), float.class);
    private static final VarHandle invulnerableTime = FieldHandles.findVarHandle(LivingEntity.class, invulnerableTimeFieldName(), int.class);
    private static final VarHandle lastHurtByTime = FieldHandles.findVarHandle(LivingEntity.class, lastHurtByTimeFieldName(), int.class);
    private static final VarHandle fallDistance = FieldHandles.findVarHandle(LivingEntity.class, fallDistanceFieldName(), float.class);
    private static final VarHandle lastUpdateTick = FieldHandles.findVarHandle(LivingEntity.class, lastUpdateTickFieldName(), long.class);
    private static final VarHandle rotationDelta = FieldHandles.findVarHandle(LivingEntity.class, rotationDeltaFieldName(), double.class);
    private static final VarHandle lerpSteps = FieldHandles.findVarHandle(LivingEntity.class, lerpStepsFieldName(), int.class);
    /**
     * These three take the WalkAnimationState object as receiver, not the entity, which is why
     * callers pass entity.walkAnimation.
     */
    private static final VarHandle walkPosition = FieldHandles.findVarHandle(WalkAnimationState.class, walkPositionFieldName(), float.class);
    private static final VarHandle walkAnimationSpeed = FieldHandles.findVarHandle(WalkAnimationState.class, walkAnimationSpeedFieldName(), float.class);
    private static final VarHandle walkAnimationScale = FieldHandles.findVarHandle(WalkAnimationState.class, walkAnimationScaleFieldName(), float.class);
    /**
     * Reads the Mob's BodyRotationControl object; rotationTicks and rotationAngle below then act
     * on that object.
     */
    private static final VarHandle bodyRotationControl = FieldHandles.findVarHandle(Mob.class, bodyRotationControlFieldName(), BodyRotationControl.class);
    private static final VarHandle rotationTicks = FieldHandles.findVarHandle(BodyRotationControl.class, rotationTicksFieldName(), int.class);
    private static final VarHandle rotationAngle = FieldHandles.findVarHandle(BodyRotationControl.class, rotationAngleFieldName(), float.class);

    /**
     * Private so the class cannot be instantiated.
     */
    private EntityStateSync() {
    }

    /**
     * Writes every value of the snapshot and head state into the entity, with the head and body
     * rotation written last. Both arguments are dereferenced without a null check, so neither may
     * be null; the walk animation is the only part that may be absent. Public fields are assigned
     * directly, friction goes through the entity's setter, and damage cooldown and swing state go
     * through LivingEntitySwings.
     */
    static void applyState(LivingEntity entity, LivingEntitySnapshot snapshot, HeadRotationState headState) {
        entity.xxa = snapshot.xxa();
        entity.yya = snapshot.yya();
        entity.zza = snapshot.zza();
        jumping.set(entity, snapshot.jumping());
        noActionTime.set(entity, snapshot.noActionTime());
        attackStrength.set(entity, snapshot.attackStrength());
        entity.setDiscardFriction(snapshot.discardFriction());
        invulnerableTime.set(entity, snapshot.invulnerableTime());
        lastHurtByTime.set(entity, snapshot.lastHurtByTime());
        fallDistance.set(entity, snapshot.fallDistance());
        swinging.set(entity, snapshot.swinging());
        entity.hurtTime = snapshot.hurtTime();
        entity.hurtDuration = snapshot.hurtDuration();
        entity.deathTime = snapshot.deathTime();
        airSupply.set(entity, snapshot.airSupply());
        // Damage cooldown is set through LivingEntitySwings rather than a handle declared here,
        // and before health and swing state.
        LivingEntitySwings.setDamageCooldownTime(entity, snapshot.damageCooldownTime());
        healthValue.set(entity, snapshot.healthValue());
        // All six swing values go in one call, matching the six swing components that captureState
        // read.
        LivingEntitySwings.setSwingState(entity, snapshot.swingFlag(), snapshot.swingAnimationName(), snapshot.swingTime(), snapshot.swingProgress(), snapshot.swingAmount(), snapshot.swingData());
        lastUpdateTick.set(entity, snapshot.lastUpdateTick());
        // Null whenever the snapshot came from a non-Strider entity, because captureState only
        // records walk animation for Striders.
        WalkAnimationSnapshot walkSnapshot = snapshot.walkAnimation();
        // Labelled block: a null walk snapshot skips the three writes and falls to the trailing
        // loop, while break walkSync jumps past that loop.
        walkSync: {
            if (walkSnapshot != null) {
                if (flowGuard() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                // Writes into the entity's WalkAnimationState object, so entity.walkAnimation must
                // be non-null when a walk snapshot is present.
                walkPosition.set(entity.walkAnimation, walkSnapshot.position());
                walkAnimationSpeed.set(entity.walkAnimation, walkSnapshot.speed());
                walkAnimationScale.set(entity.walkAnimation, walkSnapshot.scale());
                if (flowCheck() != 0) {
                    break walkSync;
                }
            }
            while (true) {
                if (flowSwitch() == 0) {
                    break;
                }
            }
        }
        // Head and body rotation come from a separate HeadRotationState, produced by
        // captureHeadState, rather than from the main snapshot.
        entity.yHeadRot = headState.yHeadRot();
        entity.yHeadRotO = headState.yHeadRotO();
        entity.yBodyRot = headState.yBodyRot();
        entity.yBodyRotO = headState.yBodyRotO();
        // rotationDelta is a double and lerpSteps an int, matching the types of the values
        // captureHeadState read.
        rotationDelta.set(entity, headState.rotationDelta());
        lerpSteps.set(entity, headState.lerpSteps());
    }

    /**
     * Returns previous unchanged when nothing has moved, otherwise a new snapshot. Walk animation
     * is resolved first so that an unchanged walk snapshot can be reused by reference. For
     * example, a Strider whose position, speed and scale all equal those in
     * previous.walkAnimation() gets that same object back as resolvedWalk. The check at the end
     * then passes and matchesState compares the rest. A null previous always yields a new record.
     */
    static LivingEntitySnapshot captureState(LivingEntity entity, LivingEntitySnapshot previous) {
        WalkAnimationSnapshot walkSnapshot;
        // With no previous snapshot there is no walk record to reuse, so every Strider gets a
        // fresh WalkAnimationSnapshot.
        if (previous == null) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            walkSnapshot = null;
        } else {
            walkSnapshot = previous.walkAnimation();
        }
        WalkAnimationSnapshot resolvedWalk;
        resolve: {
            // Only Strider instances have their walk animation recorded; every other entity stores
            // null here, which also makes applyState skip the walk writes.
            if (!(entity instanceof Strider)) {
                resolvedWalk = null;
            } else {
                WalkAnimationState walkAnimation = entity.walkAnimation;
                float position = (float) walkPosition.get(walkAnimation);
                float speed = (float) walkAnimationSpeed.get(walkAnimation);
                float scale = (float) walkAnimationScale.get(walkAnimation);
                // Position, speed and scale are compared in turn; the first mismatch falls through
                // to the new record at the end of the block.
                if (walkSnapshot != null && Comparisons.equalsFloat(position, walkSnapshot.position())) {
                    if (flowSwitch() == 0) {
                        while (true) {
                            if (flowSwitch() == 0) {
                                break;
                            }
                        }
                    }
                    if (Comparisons.equalsFloat(speed, walkSnapshot.speed())) {
                        if (flowGate() == 0) {
                            while (true) {
                                if (flowGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        if (Comparisons.equalsFloat(scale, walkSnapshot.scale())) {
                            if (flowSwitch() == 0) {
                                while (true) {
                                    if (flowCheck() == 0) {
                                        break;
                                    }
                                }
                            }
                            // Reusing the old object, rather than an equal copy, is what lets the
                            // reference test further down stand in for a value comparison.
                            resolvedWalk = walkSnapshot;
                            break resolve;
                        }
                    }
                }
                // Reached when there is no previous walk record or any of the three floats
                // differs.
                resolvedWalk = new WalkAnimationSnapshot(position, speed, scale);
            }
        }
        if (previous != null) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
            }
            // Deliberate reference comparison: it holds when both walk records are null
            // (non-Strider) or when the block above reused the old object. Because &&
            // short-circuits, matchesState runs only once the walk part is known to be unchanged.
            if (resolvedWalk == previous.walkAnimation() && matchesState(entity, previous)) {
                if (flowCheck() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            return previous;
                        }
                    }
                }
                return previous;
            }
        }
        // Arguments must follow LivingEntitySnapshot's component order, the same order applyState
        // reads them in. swingData is refreshed from the previous snapshot's swingData, or from
        // null on the first capture.
        return new LivingEntitySnapshot(
                entity.xxa,
                entity.yya,
                entity.zza,
                (boolean) jumping.get(entity),
                (int) noActionTime.get(entity),
                (float) attackStrength.get(entity),
                entity.shouldDiscardFriction(),
                (int) invulnerableTime.get(entity),
                (int) lastHurtByTime.get(entity),
                (float) fallDistance.get(entity),
                (boolean) swinging.get(entity),
                entity.hurtTime,
                entity.hurtDuration,
                entity.deathTime,
                (int) airSupply.get(entity),
                LivingEntitySwings.getDamageCooldownTime(entity),
                (float) healthValue.get(entity),
                LivingEntitySwings.isSwinging(entity),
                LivingEntitySwings.getSwingAnimationName(entity),
                LivingEntitySwings.getSwingTime(entity),
                LivingEntitySwings.getSwingProgress(entity),
                LivingEntitySwings.getSwingAmount(entity),
                LivingEntitySwings.refreshSwingSnapshot(entity, previous == null ? null : previous.swingData()),
                (long) lastUpdateTick.get(entity),
                resolvedWalk
        );
    }

    /**
     * Compares every non-walk value of the snapshot with the live entity. Floats go through
     * Comparisons.equalsFloat and other values through ==; swing state goes through
     * LivingEntitySwings.matchesSnapshot. The nested ifs stop at the first mismatch. Walk
     * animation is left to the caller, which tests it by reference before calling here.
     */
    private static boolean matchesState(LivingEntity entity, LivingEntitySnapshot snapshot) {
        boolean matches;
        // Labelled block: break checks leaves with matches set to true, and any failed condition
        // falls through to the assignment of false.
        checks: {
            if (Comparisons.equalsFloat(entity.xxa, snapshot.xxa())) {
                if (flowGuard() == 0) {
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                if (Comparisons.equalsFloat(entity.yya, snapshot.yya())
                        && (Comparisons.equalsFloat(entity.zza, snapshot.zza())
                        && (boolean) jumping.get(entity) == snapshot.jumping())) {
                    if (flowGate() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if ((int) noActionTime.get(entity) == snapshot.noActionTime()
                            && Comparisons.equalsFloat((float) attackStrength.get(entity), snapshot.attackStrength())
                            && (entity.shouldDiscardFriction() == snapshot.discardFriction()
                            && ((int) invulnerableTime.get(entity) == snapshot.invulnerableTime()
                            && (int) lastHurtByTime.get(entity) == snapshot.lastHurtByTime()))
                            && Comparisons.equalsFloat((float) fallDistance.get(entity), snapshot.fallDistance())) {
                        if (flowSwitch() == 0) {
                            while (true) {
                                if (flowCheck() == 0) {
                                    break;
                                }
                            }
                        }
                        if ((boolean) swinging.get(entity) == snapshot.swinging() && entity.hurtTime == snapshot.hurtTime()) {
                            if (flowGuard() == 0) {
                                while (true) {
                                    if (flowCheck() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (entity.hurtDuration == snapshot.hurtDuration() && entity.deathTime == snapshot.deathTime()
                                    && ((int) airSupply.get(entity) == snapshot.airSupply()
                                    && LivingEntitySwings.getDamageCooldownTime(entity) == snapshot.damageCooldownTime())
                                    && Comparisons.equalsFloat((float) healthValue.get(entity), snapshot.healthValue())) {
                                if (flowGate() == 0) {
                                    while (true) {
                                        if (flowGate() == 0) {
                                            break;
                                        }
                                    }
                                }
                                // lastUpdateTick is compared last as a long, so a change in tick
                                // alone is enough to make the result false.
                                if (LivingEntitySwings.matchesSnapshot(entity, snapshot)
                                        && (long) lastUpdateTick.get(entity) == snapshot.lastUpdateTick()) {
                                    matches = true;
                                    break checks;
                                }
                            }
                        }
                    }
                }
            }
            // Shared exit for every failed comparison in the nested ifs above.
            matches = false;
            if (flowSwitch() != 0) {
                return matches;
            }
        }
        while (true) {
            if (flowSwitch() == 0) {
                break;
            }
        }
        return matches;
    }

    /**
     * Writes only the swing-related values from a mutable EntityExtraState, using the same
     * LivingEntitySwings call that applyState uses.
     */
    static void applyExtraState(LivingEntity entity, EntityExtraState state) {
        LivingEntitySwings.setSwingState(entity, state.swingFlag, state.swingAnimationName, state.swingTime, state.swingProgress, state.swingAmount, state.swingData);
    }

    /**
     * Fills the given state in place rather than returning a new object. swingData is refreshed
     * from the state's own previous swingData, so the old value is passed in before being
     * replaced.
     */
    static void captureExtraState(LivingEntity entity, EntityExtraState state) {
        state.swingFlag = LivingEntitySwings.isSwinging(entity);
        state.swingAnimationName = LivingEntitySwings.getSwingAnimationName(entity);
        state.swingData = LivingEntitySwings.refreshSwingSnapshot(entity, state.swingData);
        state.swingTime = LivingEntitySwings.getSwingTime(entity);
        state.swingProgress = LivingEntitySwings.getSwingProgress(entity);
        state.swingAmount = LivingEntitySwings.getSwingAmount(entity);
    }

    /**
     * Reads rotationDelta and lerpSteps first, then compares them and the four public rotation
     * floats with previous. If all six match it returns previous itself; otherwise it builds a new
     * record. Floats use equalsFloat, the delta uses equalsDouble and lerpSteps uses ==, and a
     * null previous always gives a new record.
     */
    static HeadRotationState captureHeadState(LivingEntity entity, HeadRotationState previous) {
        double delta = (double) rotationDelta.get(entity);
        int ticks = (int) lerpSteps.get(entity);
        if (previous != null) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowSwitch() == 0) {
                        break;
                    }
                }
            }
            if (Comparisons.equalsFloat(entity.yHeadRot, previous.yHeadRot())) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                if (Comparisons.equalsFloat(entity.yHeadRotO, previous.yHeadRotO())) {
                    if (flowGuard() == 0) {
                        while (true) {
                            if (flowCheck() == 0) {
                                break;
                            }
                        }
                    }
                    if (Comparisons.equalsFloat(entity.yBodyRot, previous.yBodyRot())) {
                        if (flowGuard() == 0) {
                            while (true) {
                                if (flowGate() == 0) {
                                    break;
                                }
                            }
                        }
                        if (Comparisons.equalsFloat(entity.yBodyRotO, previous.yBodyRotO())) {
                            if (flowCheck() == 0) {
                                while (true) {
                                    if (flowSwitch() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (Comparisons.equalsDouble(delta, previous.rotationDelta())) {
                                if (flowGate() == 0) {
                                    while (true) {
                                        if (flowSwitch() == 0) {
                                            break;
                                        }
                                    }
                                }
                                if (ticks == previous.lerpSteps()) {
                                    return previous;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Argument order matches the accessors applyState reads: head, old head, body, old body,
        // delta, steps.
        return new HeadRotationState(
                entity.yHeadRot,
                entity.yHeadRotO,
                entity.yBodyRot,
                entity.yBodyRotO,
                delta,
                ticks
        );
    }

    /**
     * Fetches the Mob's BodyRotationControl object, then writes ticks and angle into it. That
     * object must be non-null, since a VarHandle set on a null receiver throws
     * NullPointerException.
     */
    static void applyBodyControl(Mob mob, BodyControlState state) {
        Object control = bodyRotationControl.get(mob);
        rotationTicks.set(control, state.rotationTicks());
        rotationAngle.set(control, state.rotationAngle());
    }

    /**
     * Records the Mob's body-control ticks and angle, returning previous when both match and a new
     * BodyControlState otherwise.
     */
    static BodyControlState captureBodyControl(Mob mob, BodyControlState previous) {
        Object control = bodyRotationControl.get(mob);
        // Ticks are capped with Math.min at bodyControlSentinel(). For example, with a cap of L,
        // any raw value above L is stored as L, so two captures whose raw ticks both exceed L
        // compare equal and previous is reused.
        int ticks = Math.min((int) rotationTicks.get(control), bodyControlSentinel());
        float angle = (float) rotationAngle.get(control);
        if (previous != null) {
            if (flowSwitch() == 0) {
                while (true) {
                    if (flowSwitch() == 0) {
                        break;
                    }
                }
            }
            if (ticks == previous.rotationTicks()) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                if (Comparisons.equalsFloat(angle, previous.rotationAngle())) {
                    if (flowGuard() == 0) {
                        while (true) {
                            if (flowGate() == 0) {
                                return previous;
                            }
                        }
                    }
                    return previous;
                }
            }
        }
        // Also reached when previous is null, so the first capture always allocates.
        return new BodyControlState(ticks, angle);
    }

    // Constants below are linked lazily through a bootstrap method and cached per cell.

    private static int linkSeedConstant() {
        // Cell 0 holds this value. On first use the int bootstrap is called with a Lookup, an
        // empty name, int.class and two numeric arguments; keep then stores the result, or the
        // failure, for every later call.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // Only LinkageError is caught, but that also covers BootstrapMethodError, which
                // constant throws for other failures. Errors outside LinkageError propagate
                // without being cached.
                cell = LinkageCell.keep(0, LinkageCell.constant(bindInt(), MethodHandles.lookup(), "", int.class, -1751688386137485645L, 9429198), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(0, null, linkageError);
            }
        }
        return (int) cell.get();
    }

    /**
     * Cell 1 caches a handle to a static method on BootstrapHost with the type from bindMt. Every
     * int constant in the class is linked through this handle.
     */
    private static MethodHandle bindInt() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", bindMt()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into a LinkageError by failure so that they can
                // be cached and rethrown like any other link error.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Type (Lookup, String, Class, long, int) returning Object, matching the five arguments the
     * int helpers pass.
     */
    private static MethodType bindMt() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Cell 2. This is the same pattern as the int constants, but it goes through the String
     * bootstrap and passes a String where the int helpers pass a long. The result is the field
     * name handed to findVarHandle.
     */
    private static String jumpingFieldName() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 1276327474), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(2, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Cell 3 caches the String bootstrap handle shared by every field-name helper.
     */
    private static MethodHandle bindStr() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(BootstrapHost.class, "", bindStrMt()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(3, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Type (Lookup, String, Class, String, int) returning String, matching the arguments passed by
     * the name helpers.
     */
    private static MethodType bindStrMt() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Cell 4; like every name helper, it links once and then returns the cached String or rethrows
     * the cached error.
     */
    private static String noActionTimeFieldName() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -313757903), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(4, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String attackStrengthFieldName() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -1613224824), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(5, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String swingingFieldName() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -1983857432), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(6, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * This name has to resolve on Entity, the class the airSupply handle is looked up on.
     */
    private static String airSupplyFieldName() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -157167797), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(7, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String healthValueFieldName() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 262905618), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(8, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String invulnerableTimeFieldName() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -1444715338), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(9, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String lastHurtByTimeFieldName() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -1193940233), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(10, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String fallDistanceFieldName() {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 1083438422), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(11, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Names the field read and written as a long through lastUpdateTick.
     */
    private static String lastUpdateTickFieldName() {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -498798416), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(12, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Names the double field behind rotationDelta, which captureHeadState compares with
     * equalsDouble.
     */
    private static String rotationDeltaFieldName() {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 1747958792), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(13, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String lerpStepsFieldName() {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -634798177), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(14, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Cells 15 to 17 name fields on WalkAnimationState, not on LivingEntity.
     */
    private static String walkPositionFieldName() {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -54004548), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(15, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String walkAnimationSpeedFieldName() {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -401933242), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(16, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String walkAnimationScaleFieldName() {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 1471567389), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(17, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * This name resolves on Mob and gives the BodyRotationControl object used by the two helpers
     * after it.
     */
    private static String bodyRotationControlFieldName() {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 1477663908), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(18, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Cells 19 and 20 name fields on BodyRotationControl itself.
     */
    private static String rotationTicksFieldName() {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", 978362613), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(19, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    private static String rotationAngleFieldName() {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20, LinkageCell.constant(bindStr(), MethodHandles.lookup(), "", String.class, "", -1545105565), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(20, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    // Linked int values steering the flow checks in the methods above.

    private static int flowGuard() {
        // Cells 21 to 24 each hold one flow int. After the first successful link, repeated calls
        // in the loops above return the cached value without calling the bootstrap again; if the
        // first link failed, every call rethrows the stored error.
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21, LinkageCell.constant(bindInt(), MethodHandles.lookup(), "", int.class, 6281655758002281625L, 190922876), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(21, null, linkageError);
            }
        }
        return (int) cell.get();
    }

    private static int flowGate() {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(22, LinkageCell.constant(bindInt(), MethodHandles.lookup(), "", int.class, -881452096325783239L, 2141113675), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(22, null, linkageError);
            }
        }
        return (int) cell.get();
    }

    private static int flowCheck() {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(23, LinkageCell.constant(bindInt(), MethodHandles.lookup(), "", int.class, -4505807485770938920L, 580372917), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(23, null, linkageError);
            }
        }
        return (int) cell.get();
    }

    private static int flowSwitch() {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(24, LinkageCell.constant(bindInt(), MethodHandles.lookup(), "", int.class, 3224216905529466695L, -1160386759), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(24, null, linkageError);
            }
        }
        return (int) cell.get();
    }

    private static int bodyControlSentinel() {
        // Cell 25 holds the upper bound that captureBodyControl applies to rotation ticks.
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(25, LinkageCell.constant(bindInt(), MethodHandles.lookup(), "", int.class, -4542032868939959689L, -1790393551), null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(25, null, linkageError);
            }
        }
        return (int) cell.get();
    }

    /**
     * An immutable pair holding either a linked value or the LinkageError raised while linking it;
     * get decides which one the caller sees.
     */
    private static final class LinkageCell {
        /**
         * 26 slots, one for each index 0 through 25 used by the helpers above; a larger index
         * would throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet installs a cell only while the slot is empty, so the first thread to
            // finish linking wins. A thread that loses the race gets the winner's cell back and
            // its own result is dropped. Failures are stored the same way, so a failed link is
            // never retried.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown as the same instance on every call, not as a new one.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // If the reflective exception already wraps a LinkageError, that cause is returned
            // directly.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then narrows to a matching subtype. The
            // three exception types are disjoint, so at most one replacement applies; for example,
            // a NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Sets the cause to the exception's own cause or, if it has none, to the exception
            // itself. The freshly built error has no cause yet, so initCause is allowed here.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, be thrown without being
         * declared. The RuntimeException return type lets a caller write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Calls the bootstrap and accepts only a CallSite whose target type equals args[2];
         * anything else throws ClassCastException or WrongMethodTypeException. Errors pass through
         * unchanged and every other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Links one constant. It checks that the bootstrap's first parameter is a Lookup, invokes
         * it with args, then passes the result through an identity handle for the requested class.
         * For example, with int.class an Integer result is unboxed and reboxed, while a result of
         * any other type throws and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap with fewer than two parameters, or without a Lookup first, is
                // rejected before it is called, with a BootstrapMethodError that has no cause.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // args[2] is the Class argument every caller passes, int.class or String.class, so
                // it decides how the result is checked.
                MethodHandle filter = MethodHandles.identity((Class<?>) args[2]);
                return filter.invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
    }
}
