/*
 * Copies interpolation state between Minecraft interpolation handlers and InterpolationSnapshot
 * values by reading and writing private handler fields through VarHandles and one constructor
 * MethodHandle. applyState pushes a snapshot into a handler. captureState and captureSteppedState
 * read one back, returning the previous snapshot unchanged when every compared field still
 * matches. applySteppedState builds a snapshot that joins a new stepped path to the tail of steps
 * still queued in the handler. The field names, class names, constructor layout and error messages
 * come from constants resolved lazily into the shared Linkage cells. Step counts are reported to
 * an optional ClientCallback.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientCallback;
import ac.epsilon.EntityPosition;
import ac.epsilon.InterpolationSnapshot;
import ac.epsilon.ListUtils;
import ac.epsilon.PathEntry;
import ac.epsilon.Range2;
import ac.epsilon.SteppedPath;
import ac.epsilon.SteppedPathStep;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.entity.AbstractInterpolationHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.MoveSimulationType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.PositionStep;
import net.minecraft.world.entity.SteppedInterpolationHandler;
import net.minecraft.world.phys.Vec3;

/**
 * All handles below are static finals set during class initialization, so a constant or lookup
 * that cannot be resolved stops the class from loading rather than failing on first use.
 */
final class InterpolationStates {
    /**
     * The handler's int sequence counter: applyState writes it, every snapshot records it, and
     * matchesState treats a differing value as a mismatch before comparing any pose.
     */
    private static final VarHandle sequenceField = FieldHandles.findVarHandle(AbstractInterpolationHandler.class, sequenceFieldName(), int.class);
    /**
     * The start pose shared by both handler kinds; it is mutated in place by applyState and read
     * into the start position and rotation of every captured snapshot.
     */
    private static final VarHandle startPositionField = FieldHandles.findVarHandle(AbstractInterpolationHandler.class, startPositionFieldName(), PositionAndRotation.Mutable.class);
    /**
     * Nested classes are found by name inside their outer handler types, so the VarHandles that
     * follow can be typed against them.
     */
    private static final Class linearHandlerClass = FieldHandles.findNestedClass(LinearInterpolationHandler.class, linearHandlerClassName());
    private static final Class steppedHandlerClass = FieldHandles.findNestedClass(SteppedInterpolationHandler.class, steppedHandlerClassName());
    private static final Class steppedStateClass = FieldHandles.findNestedClass(SteppedInterpolationHandler.class, steppedStateClassName());
    /**
     * The linear handler's state object: the code casts it to PositionAndRotation.Mutable for the
     * current pose and also reads and writes its int index through linearIndexField.
     */
    private static final VarHandle linearStateField = FieldHandles.findVarHandle(LinearInterpolationHandler.class, linearStateFieldName(), linearHandlerClass);
    private static final VarHandle linearIndexField = FieldHandles.findVarHandle(linearHandlerClass, linearIndexFieldName(), int.class);
    /**
     * The stepped handler's state object, which is itself the current pose and also owns the step
     * list, end pose, weight, speed and duration reached through the handles below.
     */
    private static final VarHandle steppedStateField = FieldHandles.findVarHandle(SteppedInterpolationHandler.class, steppedStateFieldName(), steppedHandlerClass);
    /**
     * A LinkedList of steppedStateClass instances; each element is cast to
     * PositionAndRotation.Mutable for its pose and read through stepTickField for its tick count.
     */
    private static final VarHandle steppedStepsField = FieldHandles.findVarHandle(steppedHandlerClass, steppedStepsFieldName(), LinkedList.class);
    private static final VarHandle steppedEndField = FieldHandles.findVarHandle(steppedHandlerClass, steppedEndFieldName(), PositionAndRotation.Mutable.class);
    /**
     * Weight is compared and copied only together with the end pose, while speed and duration are
     * compared and copied for every stepped path.
     */
    private static final VarHandle steppedWeightField = FieldHandles.findVarHandle(steppedHandlerClass, steppedWeightFieldName(), float.class);
    private static final VarHandle steppedSpeedField = FieldHandles.findVarHandle(steppedHandlerClass, steppedSpeedFieldName(), float.class);
    private static final VarHandle steppedDurationField = FieldHandles.findVarHandle(steppedHandlerClass, steppedDurationFieldName(), float.class);
    /**
     * Creates one step object for the stepped list; it is set in the static block because its
     * parameter layout is assembled from resolved constants.
     */
    private static final MethodHandle stepConstructor;
    /**
     * Reads the int tick count of a single step object when steps are turned back into
     * SteppedPathStep values.
     */
    private static final VarHandle stepTickField;

    static {
        // The array length and the slots of the second float and the int come from constants,
        // while slot 0 is Vec3 and slot 1 a float; applyState invokes the constructor with Vec3,
        // float, float, int in that order, so the array must describe that layout.
        Class[] parameters = new Class[stepParameterCount()];
        parameters[0] = Vec3.class;
        parameters[1] = float.class;
        parameters[secondFloatParameterIndex()] = float.class;
        parameters[tickParameterIndex()] = int.class;
        // The constructor is looked up with this exact parameter list, so the array must match one
        // declared constructor of the step class.
        stepConstructor = FieldHandles.findConstructor(steppedStateClass, parameters);
        stepTickField = FieldHandles.findVarHandle(steppedStateClass, stepTickFieldName(), int.class);
    }

    /**
     * Only static helpers live here, so instances are never made.
     */
    private InterpolationStates() {
    }

    /**
     * Has the same shape as noopTick, taking an Entity and returning nothing, so either can be
     * supplied where such a per-entity tick is expected; this one runs the entity's common tick.
     */
    static void tickEntity(Entity entity) {
        entity.commonTick();
    }

    /**
     * Leaves the entity untouched; the counterpart of tickEntity.
     */
    static void noopTick(Entity entity) {
    }

    /**
     * Converts each PathEntry in list order into a PositionStep with its position turned into a
     * Vec3 and its tick count kept; the callback, when present, gets the input size before
     * conversion, and an empty list yields a stepped path with no steps.
     */
    static PositionPath toPositionPath(List<PathEntry> steps, ClientCallback callback) {
        if (callback != null) {
            callback.recordSteps(steps.size());
        }
        List<PositionStep> pathSteps = new ArrayList<>(steps.size());
        for (PathEntry step : steps) {
            pathSteps.add(new PositionStep(PlayerEntity.toVec3(step.position()), step.ticks()));
        }
        return PositionPath.stepped(pathSteps);
    }

    /**
     * True when either the mover type or the entity's own simulation type calls for simulation on
     * both server and client.
     */
    static boolean usesServerAndClientSimulation(Entity entity, MoverType type) {
        return type.isServerAndClientSimulated()
                || entity.getMoveSimulationType() == MoveSimulationType.SERVER_AND_CLIENT;
    }

    /**
     * Writes a snapshot into a handler. Null arguments and handlers outside
     * AbstractInterpolationHandler are ignored, but a snapshot without start position or rotation,
     * a linear handler given a path, or a stepped handler given none throws. These checks all run
     * before any field is written, so a rejected snapshot leaves the handler as it was. A handler
     * of neither subtype receives only the sequence and start pose.
     */
    static void applyState(InterpolationHandler handler, InterpolationSnapshot state, ClientCallback callback) {
        if (handler == null || state == null) return;
        if (!(handler instanceof AbstractInterpolationHandler)) return;
        if (state.startPosition() == null || state.startRotation() == null) {
            throw new IllegalStateException(missingStartMessage());
        }
        boolean linear = handler instanceof LinearInterpolationHandler;
        boolean stepped = handler instanceof SteppedInterpolationHandler;
        if (linear && state.path() != null) {
            throw new IllegalStateException(linearPathMessage());
        }
        if (stepped && state.path() == null) {
            throw new IllegalStateException(missingPathMessage());
        }

        sequenceField.set(handler, (int) state.sequence());
        // The existing start object is updated in place rather than replaced, so any other code
        // holding that object sees the new values.
        PositionAndRotation.Mutable base = (PositionAndRotation.Mutable) startPositionField.get(handler);
        EntityPosition basePosition = state.startPosition();
        Range2 baseRotation = state.startRotation();
        // Range2 carries yRot then xRot, matching the argument order of set after the position.
        base.set(PlayerEntity.toVec3(basePosition), baseRotation.yRot(), baseRotation.xRot());

        if (linear) {
            // The same linear state object holds both the index and the current pose, so the index
            // is written first and then the cast object receives position and rotation.
            Object linearState = linearStateField.get(handler);
            linearIndexField.set(linearState, (int) state.index());
            PositionAndRotation.Mutable linearCurrent = (PositionAndRotation.Mutable) linearState;
            EntityPosition currentPosition = state.currentPosition();
            Range2 currentRotation = state.currentRotation();
            linearCurrent.set(PlayerEntity.toVec3(currentPosition), currentRotation.yRot(), currentRotation.xRot());
        } else if (stepped) {
            // For stepped handlers the state object is the current pose, so setting it moves the
            // current position before the step list is rebuilt.
            Object steppedState = steppedStateField.get(handler);
            PositionAndRotation.Mutable current = (PositionAndRotation.Mutable) steppedState;
            EntityPosition currentPosition = state.currentPosition();
            Range2 currentRotation = state.currentRotation();
            current.set(PlayerEntity.toVec3(currentPosition), currentRotation.yRot(), currentRotation.xRot());

            LinkedList steps = (LinkedList) steppedStepsField.get(steppedState);
            // The list is cleared first so the new path's steps replace the old ones instead of
            // being appended after them.
            steps.clear();
            SteppedPath path = state.path();
            try {
                // Steps are added in path order, each built from position, yRot, xRot and ticks
                // narrowed to the constructor's float and int parameters.
                for (SteppedPathStep step : path.steps()) {
                    steps.add(stepConstructor.invoke(
                            PlayerEntity.toVec3(step.position()),
                            (float) step.yRot(),
                            (float) step.xRot(),
                            (int) step.ticks()
                    ));
                }
            } catch (Throwable throwable) {
                // MethodHandle.invoke declares Throwable, so any failure from the constructor is
                // wrapped in an unchecked exception carrying the original as its cause.
                throw new IllegalStateException(pathApplyFailureMessage(), throwable);
            }
            if (callback != null) {
                // Reports how many steps the handler now holds, which equals the path's step count
                // once the loop completes.
                callback.recordSteps(steps.size());
            }

            // End pose, weight, speed and duration are copied after the steps so the stepped state
            // describes the same path as the snapshot.
            PositionAndRotation.Mutable end = (PositionAndRotation.Mutable) steppedEndField.get(steppedState);
            end.set(PlayerEntity.toVec3(path.endPosition()), path.endYRot(), path.endXRot());
            steppedWeightField.set(steppedState, (float) path.weight());
            steppedSpeedField.set(steppedState, (float) path.speed());
            steppedDurationField.set(steppedState, (float) path.duration());
        }
    }

    /**
     * Reads a handler back into a snapshot, or null for a null or unsupported handler. For a
     * linear handler the previous snapshot is returned as it stands when it is also linear (no
     * path), has the same index and matchesState agrees; otherwise a new six-part snapshot without
     * a path is built. Stepped handlers go to captureSteppedState.
     */
    static InterpolationSnapshot captureState(InterpolationHandler handler, InterpolationSnapshot previous, ClientCallback callback) {
        if (handler == null) return null;
        if (!(handler instanceof AbstractInterpolationHandler)) return null;
        if (handler instanceof LinearInterpolationHandler) {
            Object linearState = linearStateField.get(handler);
            int index = (int) linearIndexField.get(linearState);
            PositionAndRotation.Mutable current = (PositionAndRotation.Mutable) linearState;
            // previous.path() == null limits reuse to a linear snapshot, so a stepped snapshot is
            // never returned for a linear handler even if poses happen to agree.
            if (previous != null && previous.path() == null && previous.index() == index && matchesState(handler, current, previous)) {
                return previous;
            }
            PositionAndRotation.Mutable start = (PositionAndRotation.Mutable) startPositionField.get(handler);
            return new InterpolationSnapshot(
                    (int) sequenceField.get(handler),
                    index,
                    positionOf(current),
                    rotationOf(current),
                    positionOf(start),
                    rotationOf(start)
            );
        }
        return handler instanceof SteppedInterpolationHandler ? captureSteppedState(handler, previous, callback) : null;
    }

    /**
     * Builds, without writing to the handler, a snapshot whose steps are the given path's steps
     * followed by the handler's last few queued steps. The suffix length is the handler's step
     * count minus the new path's count: with 5 queued steps and 3 new ones, the last 2 queued
     * steps are appended for 5 in total. A non-stepped handler or null state falls back to
     * captureState.
     */
    static InterpolationSnapshot applySteppedState(InterpolationHandler handler, InterpolationSnapshot state, ClientCallback callback) {
        if (handler instanceof SteppedInterpolationHandler && state != null) {
            Object steppedState = steppedStateField.get(handler);
            PositionAndRotation.Mutable current = (PositionAndRotation.Mutable) steppedState;
            LinkedList oldSteps = (LinkedList) steppedStepsField.get(steppedState);
            PositionAndRotation.Mutable end = (PositionAndRotation.Mutable) steppedEndField.get(steppedState);

            SteppedPath newPath = state.path();
            if (newPath == null) {
                // A stepped handler cannot be merged without a path, so a snapshot lacking one is
                // rejected here.
                throw new IllegalStateException(missingSteppedPathMessage());
            }
            int stepCount = oldSteps.size();
            int suffixCount = stepCount - newPath.steps().size();
            // A new path longer than the handler's list would give a negative suffix length, which
            // is rejected.
            if (suffixCount < 0) {
                throw new IllegalStateException(suffixUnderflowMessage());
            }
            // With no suffix and poses, end data, speed and duration all matching, the given
            // snapshot already describes the handler and is returned as it stands.
            if (suffixCount == 0 && matchesState(handler, current, state) && matchesSteppedState(steppedState, end, newPath)) {
                return state;
            }

            SteppedPathStep[] suffix = new SteppedPathStep[suffixCount];
            // The descending iterator walks from the tail, so filling the array from its last slot
            // down keeps the suffix in list order; with a suffix of 2 the last element lands in
            // slot 1 and the one before it in slot 0.
            Iterator<Object> iterator = oldSteps.descendingIterator();
            for (int index = suffixCount - 1; index >= 0; index--) {
                Object raw = iterator.next();
                PositionAndRotation.Mutable step = (PositionAndRotation.Mutable) raw;
                suffix[index] = new SteppedPathStep(
                        positionOf(step),
                        step.yRot(),
                        step.xRot(),
                        (int) stepTickField.get(raw)
                );
            }
            if (callback != null) {
                // The callback gets the count ListUtils.combinedSize derives from the new steps
                // and the suffix length.
                callback.recordSteps(ListUtils.combinedSize(newPath.steps(), suffixCount));
            }

            List<SteppedPathStep> combinedSteps = ListUtils.concat(newPath.steps(), Arrays.asList(suffix));
            // Weight, speed and duration are taken from the handler's stepped state, not from the
            // new path, so the merged snapshot reflects what the handler currently holds.
            Object scalarState = steppedStateField.get(handler);
            PositionAndRotation.Mutable start = (PositionAndRotation.Mutable) startPositionField.get(handler);
            SteppedPath combinedPath;
            float speed = (float) steppedSpeedField.get(scalarState);
            float stepDuration = (float) steppedDurationField.get(scalarState);
            // Only when both the new path and the suffix are empty; the empty path keeps speed and
            // duration but not the end pose or weight.
            if (combinedSteps.isEmpty()) {
                combinedPath = SteppedPath.empty(speed, stepDuration);
            } else {
                combinedPath = new SteppedPath(
                        combinedSteps,
                        positionOf(end),
                        end.yRot(),
                        end.xRot(),
                        (float) steppedWeightField.get(scalarState),
                        speed,
                        stepDuration
                );
            }
            // The index is always 0 for stepped snapshots, and current and start poses come from
            // the handler.
            return new InterpolationSnapshot(
                    (int) sequenceField.get(handler),
                    0,
                    positionOf(current),
                    rotationOf(current),
                    positionOf(start),
                    rotationOf(start),
                    combinedPath
            );
        }
        return captureState(handler, state, callback);
    }

    /**
     * Reads a stepped handler into a snapshot, returning previous as it stands when sequence,
     * poses, step count, end data and every step match. The reported count combines reusable steps
     * with the list size: with 4 steps of which the first 2 match, reusableSteps is min(3, 4) = 3
     * and the callback gets 3 + 4 = 7; with no usable previous it gets 4.
     */
    private static InterpolationSnapshot captureSteppedState(InterpolationHandler handler, InterpolationSnapshot previous, ClientCallback callback) {
        Object steppedState = steppedStateField.get(handler);
        PositionAndRotation.Mutable current = (PositionAndRotation.Mutable) steppedState;
        LinkedList path = (LinkedList) steppedStepsField.get(steppedState);
        PositionAndRotation.Mutable end = (PositionAndRotation.Mutable) steppedEndField.get(steppedState);
        int reusableSteps = 0;
        // Reuse needs a previous stepped snapshot whose sequence and poses still match the
        // handler.
        if (previous != null && previous.path() != null && matchesState(handler, current, previous)) {
            SteppedPath previousPath = previous.path();
            // Equal sizes are required before comparing steps, since countMatchingSteps indexes
            // previous steps by the handler list's positions.
            if (previousPath.steps().size() == path.size() && matchesSteppedState(steppedState, end, previousPath)) {
                int matchingSequence = countMatchingSteps(path, previousPath.steps());
                // The matching prefix plus one step, capped at the path length.
                reusableSteps = Math.min(matchingSequence + 1, path.size());
                // All steps matched, so reusableSteps equals the list size; for an empty list on
                // both sides the count is 0 and previous is still returned.
                if (matchingSequence == path.size()) {
                    if (callback != null) {
                        callback.recordSteps(reusableSteps);
                    }
                    return previous;
                }
            }
        }

        // Every queued step is copied in list order, including any that matched, so the new
        // snapshot is complete on its own.
        SteppedPathStep[] prefix = new SteppedPathStep[path.size()];
        int index = 0;
        for (Object raw : path) {
            PositionAndRotation.Mutable step = (PositionAndRotation.Mutable) raw;
            prefix[index++] = new SteppedPathStep(
                    positionOf(step),
                    step.yRot(),
                    step.xRot(),
                    (int) stepTickField.get(raw)
            );
        }
        if (callback != null) {
            callback.recordSteps(reusableSteps + path.size());
        }

        // List.of makes an unmodifiable list over the copied steps, so the snapshot's steps cannot
        // be changed through it.
        List<SteppedPathStep> simulatedSteps = List.of(prefix);
        Object scalarState = steppedStateField.get(handler);
        PositionAndRotation.Mutable start = (PositionAndRotation.Mutable) startPositionField.get(handler);
        SteppedPath simulatedPath;
        float speed = (float) steppedSpeedField.get(scalarState);
        float stepDuration = (float) steppedDurationField.get(scalarState);
        // With no queued steps the snapshot keeps only speed and duration; end pose and weight are
        // dropped.
        if (simulatedSteps.isEmpty()) {
            simulatedPath = SteppedPath.empty(speed, stepDuration);
        } else {
            simulatedPath = new SteppedPath(
                    simulatedSteps,
                    positionOf(end),
                    end.yRot(),
                    end.xRot(),
                    (float) steppedWeightField.get(scalarState),
                    speed,
                    stepDuration
            );
        }
        return new InterpolationSnapshot(
                (int) sequenceField.get(handler),
                0,
                positionOf(current),
                rotationOf(current),
                positionOf(start),
                rotationOf(start),
                simulatedPath
        );
    }

    /**
     * True only when the handler's sequence, current pose and start pose all equal those in the
     * snapshot. The current position and rotation are read from the snapshot before its start
     * fields are checked, so the snapshot must carry a current pose; only a missing start pose
     * yields false instead of an exception.
     */
    private static boolean matchesState(InterpolationHandler handler, PositionAndRotation.Mutable current, InterpolationSnapshot state) {
        if ((int) sequenceField.get(handler) != state.sequence()) {
            return false;
        }
        EntityPosition currentPosition = state.currentPosition();
        Range2 currentRotation = state.currentRotation();
        if (!Comparisons.matchesPosition(current.position(), currentPosition)
                || !Comparisons.equalsFloat(current.yRot(), currentRotation.yRot())
                || !Comparisons.equalsFloat(current.xRot(), currentRotation.xRot())) {
            return false;
        }
        // A snapshot without a start pose cannot match, even when sequence and current pose agree.
        if (state.startPosition() == null || state.startRotation() == null) {
            return false;
        }
        PositionAndRotation.Mutable start = (PositionAndRotation.Mutable) startPositionField.get(handler);
        EntityPosition startPosition = state.startPosition();
        Range2 startRotation = state.startRotation();
        return Comparisons.matchesPosition(start.position(), startPosition)
                && Comparisons.equalsFloat(start.yRot(), startRotation.yRot())
                && Comparisons.equalsFloat(start.xRot(), startRotation.xRot());
    }

    /**
     * Compares end pose and weight only when the path reports an end position; speed and duration
     * are compared in every case, so a path without an end still mismatches on a different speed.
     */
    private static boolean matchesSteppedState(Object steppedState, PositionAndRotation.Mutable end, SteppedPath path) {
        if (path.hasEndPosition()
                && !(Comparisons.matchesPosition(end.position(), path.endPosition())
                && Comparisons.equalsFloat(end.yRot(), path.endYRot())
                && Comparisons.equalsFloat(end.xRot(), path.endXRot())
                && Comparisons.equalsFloat((float) steppedWeightField.get(steppedState), path.weight()))) {
            return false;
        }
        return Comparisons.equalsFloat((float) steppedSpeedField.get(steppedState), path.speed())
                && Comparisons.equalsFloat((float) steppedDurationField.get(steppedState), path.duration());
    }

    /**
     * Counts how many leading steps of the handler list equal the previous steps at the same
     * index, comparing position, both rotations and ticks, and stops at the first difference:
     * steps A, B, C against A, B, X give 2. Callers pass lists of equal size, keeping each get
     * within range.
     */
    private static int countMatchingSteps(LinkedList path, List<SteppedPathStep> previousSteps) {
        int index = 0;
        for (Object raw : path) {
            SteppedPathStep previous = previousSteps.get(index);
            PositionAndRotation.Mutable step = (PositionAndRotation.Mutable) raw;
            boolean matches = Comparisons.matchesPosition(step.position(), previous.position())
                    && Comparisons.equalsFloat(step.yRot(), previous.yRot())
                    && Comparisons.equalsFloat(step.xRot(), previous.xRot())
                    && (int) stepTickField.get(raw) == previous.ticks();
            if (!matches) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Converts the mutable pose's position into the EntityPosition form stored in snapshots.
     */
    private static EntityPosition positionOf(PositionAndRotation.Mutable mutable) {
        return PlayerEntity.toPosition(mutable.position());
    }

    /**
     * Builds the rotation pair with yRot first and xRot second, the order read back by applyState
     * and matchesState.
     */
    private static Range2 rotationOf(PositionAndRotation.Mutable mutable) {
        return new Range2(mutable.yRot(), mutable.xRot());
    }

    /**
     * Resolves the name of the sequence field once and caches it in cell 0. The first call asks
     * Linkage.constant to run the string bootstrap with a lookup, an empty name, the String type,
     * an empty string and its own int argument. A LinkageError is stored in the cell instead, so
     * every later call rethrows that same error rather than retrying.
     */
    private static String sequenceFieldName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1428037435), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Finds the static string bootstrap on BootstrapHost, caching the handle in cell 1; a
     * reflective failure is turned into the matching LinkageError by Linkage.failure so it can be
     * stored and rethrown like any other.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Five parameters returning String: lookup, name, type, a String argument and an int, matching
     * the argument list every string accessor passes to Linkage.constant.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 holds the start pose field name used to build startPositionField.
     */
    private static String startPositionFieldName() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1702892272), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3 holds the name of the linear handler's nested class.
     */
    private static String linearHandlerClassName() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2029684494), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4 holds the name of the stepped handler's nested class.
     */
    private static String steppedHandlerClassName() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -319756778), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5 holds the name of the nested class used for individual steps, looked up inside
     * SteppedInterpolationHandler.
     */
    private static String steppedStateClassName() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -337216177), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6 holds the name of the linear handler's state field.
     */
    private static String linearStateFieldName() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 349593920), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7 holds the name of the int index field inside the linear state object.
     */
    private static String linearIndexFieldName() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 53482051), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 8 holds the name of the stepped handler's state field.
     */
    private static String steppedStateFieldName() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 348082797), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 9 holds the name of the LinkedList field of queued steps.
     */
    private static String steppedStepsFieldName() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1076353750), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 10 holds the name of the end pose field in the stepped state.
     */
    private static String steppedEndFieldName() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -803575442), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 11 holds the name of the float weight field.
     */
    private static String steppedWeightFieldName() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1579627794), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 12 holds the name of the float speed field.
     */
    private static String steppedSpeedFieldName() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 193233392), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 13 holds the name of the float duration field.
     */
    private static String steppedDurationFieldName() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 808014591), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 14 holds the constructor's parameter count; the number bootstrap returns an Object that
     * Linkage.constant passes through an int identity, so it unboxes here.
     */
    private static int stepParameterCount() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7741206140683998337L, 1694068313), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static number bootstrap on BootstrapHost, caching the handle in cell 15 with the
     * same error mapping as stringBootstrap.
     */
    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, MethodHandles.lookup().findStatic(BootstrapHost.class, "", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(15, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Like the string bootstrap type but taking a long instead of a String and returning Object,
     * so the caller's requested type decides how the result is converted.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 16 holds the array slot of the constructor's second float parameter.
     */
    private static int secondFloatParameterIndex() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -6569043450010794291L, -563473608), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 17 holds the array slot of the constructor's int tick parameter.
     */
    private static int tickParameterIndex() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -8321598929500188809L, -521842821), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 18 holds the name of the int tick field inside each step object.
     */
    private static String stepTickFieldName() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1858985692), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 23 holds the message thrown when a linear handler is given a path.
     */
    private static String linearPathMessage() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1705250784), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 24 holds the message thrown when a stepped handler is given no path in applyState.
     */
    private static String missingPathMessage() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1526958059), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 25 holds the message wrapped around a failure to build step objects.
     */
    private static String pathApplyFailureMessage() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 468556961), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 26 holds the message thrown when a snapshot lacks its start pose.
     */
    private static String missingStartMessage() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1798619215), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 27 holds the message thrown when applySteppedState gets a snapshot without a path.
     */
    private static String missingSteppedPathMessage() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -882255148), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 28 holds the message thrown when the new path has more steps than the handler holds.
     */
    private static String suffixUnderflowMessage() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1171060976), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each resolved constant or the linkage error it produced.
    private static final class Linkage {
        /**
         * One slot per resolved constant, shared by all accessors above; 29 slots cover cells 0
         * through 28.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is meant to be set by callers; get checks error first.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when two threads resolve the same constant
         * the first stored result wins and both callers return that winner, discarding the other.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a constant that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and accepts its result only if it is a CallSite whose target type
         * equals the MethodType at arguments[2]; Errors pass through unchanged and any other
         * failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then runs it and passes the
         * result through an identity handle for the requested type at arguments[2]. The non-exact
         * invoke adapts the value to that type, so an Integer result for int.class is unboxed
         * while an incompatible one fails. Because BootstrapMethodError is a LinkageError, each
         * failure here is caught and cached by the accessors.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to its LinkageError counterpart: an existing LinkageError
         * cause is returned as it is, IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
         * anything else IncompatibleClassChangeError, keeping the message.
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
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the original failure stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without a checked-exception declaration, relying on T being erased
         * at runtime; the RuntimeException return type lets a caller write throw pass(e) so the
         * compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
