/*
 * Reads, compares, restores and advances the swing-animation state of a LivingEntity, and gets or
 * sets its damage cooldown. The swing fields live on a nested SwingState object, so each swing
 * accessor first fetches that object from the entity through one VarHandle, then reads or writes
 * its fields through others. refreshSwingSnapshot and matchesSnapshot compare the live swing with
 * stored SwingSnapshot and LivingEntitySnapshot values, and setSwingState writes stored values
 * back. The member names behind the handles, and the exception messages, come from static helpers
 * that compute each string once through a bootstrap handle and cache the result, or the failure,
 * in LinkedConstant's shared cell array.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.LivingEntitySnapshot;
import ac.epsilon.SwingSnapshot;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.SwingAnimation;

final class LivingEntitySwings {
    /**
     * Resolved during class initialization, so a LinkageError cached by swingStateFieldName
     * propagates out of the static initializer.
     */
    private static final VarHandle swingStateHandle = FieldHandles.findVarHandle(
        LivingEntity.class,
        swingStateFieldName(),
        LivingEntity.SwingState.class
    );
    /**
     * This handle and the next three act on the SwingState instance rather than the entity, so
     * callers must fetch that instance through swingStateHandle first.
     */
    private static final VarHandle swingDescriptionHandle = FieldHandles.findVarHandle(
        LivingEntity.SwingState.class,
        swingDescriptionFieldName(),
        LivingEntity.SwingDescription.class
    );
    private static final VarHandle swingTimeHandle = FieldHandles.findVarHandle(
        LivingEntity.SwingState.class,
        swingTimeFieldName(),
        int.class
    );
    private static final VarHandle swingAmountHandle = FieldHandles.findVarHandle(
        LivingEntity.SwingState.class,
        swingAmountFieldName(),
        float.class
    );
    private static final VarHandle swingProgressHandle = FieldHandles.findVarHandle(
        LivingEntity.SwingState.class,
        swingProgressFieldName(),
        float.class
    );
    private static final MethodHandle canSwingAtHandle = FieldHandles.findMethodHandle(
        LivingEntity.class,
        canSwingAtMethodName(),
        boolean.class,
        BlockPos.class
    );

    // Private constructor to prevent instantiation
    private LivingEntitySwings() {
    }

    static int getDamageCooldownTime(LivingEntity livingEntity) {
        return livingEntity.damageCooldownTime;
    }

    static void setDamageCooldownTime(LivingEntity livingEntity, int damageCooldownTime) {
        livingEntity.damageCooldownTime = damageCooldownTime;
    }

    static boolean isSwinging(LivingEntity livingEntity) {
        return false;
    }

    static String getSwingAnimationName(LivingEntity livingEntity) {
        return null;
    }

    static int getSwingTime(LivingEntity livingEntity) {
        // Two reads: the entity's current SwingState, then its time field; a null state would make
        // the second get throw NullPointerException.
        return (int) swingTimeHandle.get((LivingEntity.SwingState) swingStateHandle.get(livingEntity));
    }

    static float getSwingProgress(LivingEntity livingEntity) {
        return (float) swingProgressHandle.get((LivingEntity.SwingState) swingStateHandle.get(livingEntity));
    }

    static float getSwingAmount(LivingEntity livingEntity) {
        return (float) swingAmountHandle.get((LivingEntity.SwingState) swingStateHandle.get(livingEntity));
    }

    static SwingSnapshot refreshSwingSnapshot(LivingEntity livingEntity, SwingSnapshot previousSwing) {
        LivingEntity.SwingDescription currentSwing = livingEntity.getCurrentSwing();
        if (null == currentSwing) {
            return null;
        } else {
            // Matches on hand name, animation type name, animation duration and durationTicks.
            // Here the fallback branch only runs when previousSwing is null, where Objects.equals
            // yields false, so a first call always builds a new snapshot.
            boolean sameSwing = Objects.nonNull(currentSwing) && Objects.nonNull(previousSwing)
                ? currentSwing.hand().name().equals(previousSwing.hand())
                && currentSwing.animation().type().name().equals(previousSwing.animationType())
                && currentSwing.animation().duration() == previousSwing.animationDuration()
                && currentSwing.durationTicks() == previousSwing.durationTicks()
                : Objects.equals(currentSwing, previousSwing);
            // An unchanged swing returns previousSwing itself and allocates nothing; for example,
            // MAIN_HAND with the same type, duration 6 and durationTicks 6 on both sides keeps the
            // old instance, while a change in any one of the four builds a new SwingSnapshot.
            return sameSwing ? previousSwing
                : new SwingSnapshot(
                    currentSwing.hand().name(),
                    currentSwing.animation().type().name(),
                    currentSwing.animation().duration(),
                    currentSwing.durationTicks()
                );
        }
    }

    static boolean matchesSnapshot(LivingEntity livingEntity, LivingEntitySnapshot snapshot) {
        LivingEntity.SwingDescription currentSwing = livingEntity.getCurrentSwing();
        SwingSnapshot previousSwing = snapshot.swingData();
        // When both swings are null, Objects.equals counts them as the same and the timing checks
        // still run; when exactly one is null the method returns false.
        boolean sameSwing = Objects.nonNull(currentSwing) && Objects.nonNull(previousSwing)
            ? currentSwing.hand().name().equals(previousSwing.hand())
            && currentSwing.animation().type().name().equals(previousSwing.animationType())
            && currentSwing.animation().duration() == previousSwing.animationDuration()
            && currentSwing.durationTicks() == previousSwing.durationTicks()
            : Objects.equals(currentSwing, previousSwing);
        if (!sameSwing) {
            return false;
        }
        // The state is read once and reused, so all three timing fields come from the same
        // SwingState object.
        LivingEntity.SwingState swingState = (LivingEntity.SwingState) LivingEntitySwings.swingStateHandle.get(livingEntity);
        // swingTime must match exactly, while progress and amount go through
        // Comparisons.equalsFloat; all three must match for true.
        return ((int) swingTimeHandle.get(swingState) == snapshot.swingTime()
            && Comparisons.equalsFloat((float) swingProgressHandle.get(swingState), snapshot.swingProgress()))
            && Comparisons.equalsFloat((float) swingAmountHandle.get(swingState), snapshot.swingAmount());
    }

    static void setSwingState(
        LivingEntity livingEntity,
        boolean swinging,
        String animationType,
        int swingTime,
        float progress,
        float amount,
        SwingSnapshot swingDescription
    ) {
        LivingEntity.SwingState swingState = (LivingEntity.SwingState) swingStateHandle.get(livingEntity);
        // A null snapshot clears the description. Otherwise hand and type are rebuilt from their
        // stored names with Enum.valueOf, which throws IllegalArgumentException for a name with no
        // matching constant, before any field is written.
        swingDescriptionHandle.set(
            swingState,
            null == swingDescription
                ? null
                : new LivingEntity.SwingDescription(
                    InteractionHand.valueOf(swingDescription.hand()),
                    new SwingAnimation(
                        SwingAnimationType.valueOf(swingDescription.animationType()),
                        swingDescription.animationDuration()
                    ),
                    swingDescription.durationTicks()
                )
        );
        // The three timing fields are written after the description and independently of it, so
        // they are set even when the description is cleared.
        swingTimeHandle.set(swingState, swingTime);
        swingProgressHandle.set(swingState, progress);
        swingAmountHandle.set(swingState, amount);
    }

    /**
     * The SwingState is fetched fresh on each call and advanced by its own tick method.
     */
    static void tickSwing(LivingEntity livingEntity) {
        ((LivingEntity.SwingState) swingStateHandle.get(livingEntity)).tick();
    }

    static void failSwing(LivingEntity livingEntity, InteractionHand hand) {
        throw new IllegalStateException(failSwingMessage());
    }

    static void swing(LivingEntity livingEntity, InteractionHand hand, String animationType, int duration) {
        // animationType must be an exact SwingAnimationType constant name, as stored by
        // refreshSwingSnapshot, or valueOf throws.
        livingEntity.swing(hand, new SwingAnimation(SwingAnimationType.valueOf(animationType), duration), false);
    }

    static boolean canSwingAt(LivingEntity livingEntity, BlockPos position) {
        try {
            // invokeExact needs the call-site type (LivingEntity, BlockPos)boolean, which the
            // receiver's static type and the boolean cast produce; a mismatch with the handle's
            // type throws WrongMethodTypeException, which is wrapped below.
            return (boolean) canSwingAtHandle.invokeExact(livingEntity, position);
        } catch (Throwable throwable) {
            // Any Throwable, Errors included, becomes an IllegalStateException; fetching the
            // message can itself rethrow a cached LinkageError.
            throw new IllegalStateException(canSwingAtFailureMessage(), throwable);
        }
    }

    // Encoded string constants, decoded once through the bootstrap method and cached
    private static String swingStateFieldName() {
        // Each name helper owns a fixed cell of the array; on an empty cell it computes the value
        // through constant and stores it with keep, and later calls return the stored entry
        // without recomputing.
        LinkedConstant linked = LinkedConstant.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(0,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class, "",
                        -576899643), null);
            } catch (LinkageError error) {
                // The failure is cached too, so later calls rethrow it through get instead of
                // retrying.
                linked = LinkedConstant.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringDecoder() {
        // Cell 1 holds the bootstrap handle that every name helper passes to constant, so it is
        // looked up once for all of them.
        LinkedConstant linked = LinkedConstant.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(1,
                        MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to a LinkageError so they can be
                // cached and rethrown like the other failures.
                linked = LinkedConstant.keep(1, null, LinkedConstant.failure(error));
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringDecoderType() {
        // The parameter order matches the five arguments each helper passes to constant: lookup,
        // String, Class, String, int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String swingDescriptionFieldName() {
        // Same compute-once pattern as swingStateFieldName, using cell 2.
        LinkedConstant linked = LinkedConstant.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(2,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", 493748223), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String swingTimeFieldName() {
        LinkedConstant linked = LinkedConstant.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(3,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class, "",
                        -1260007661), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String swingAmountFieldName() {
        LinkedConstant linked = LinkedConstant.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(4,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", 1563978389), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String swingProgressFieldName() {
        LinkedConstant linked = LinkedConstant.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(5,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class, "",
                        840996196), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String canSwingAtMethodName() {
        LinkedConstant linked = LinkedConstant.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(6,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class, "",
                        -1849718245), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String failSwingMessage() {
        // Cell 12 is filled only when this helper first runs, so it stays empty until then.
        LinkedConstant linked = LinkedConstant.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(12,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "",
                        473323502), null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String canSwingAtFailureMessage() {
        // Fetched only on canSwingAt's failure path, so cell 13 stays empty until an invocation
        // throws.
        LinkedConstant linked = LinkedConstant.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkedConstant.keep(13,
                        LinkedConstant.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", -1977089665),
                        null);
            } catch (LinkageError error) {
                linked = LinkedConstant.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    // Holds a resolved constant, or the linkage error that is rethrown on every access
    private static final class LinkedConstant {
        /**
         * Sized 14, so valid cell indexes run from 0 to 13.
         */
        static final AtomicReferenceArray<LinkedConstant> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        LinkedConstant(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell; when two threads race, the
         * loser's entry is discarded and both return the winner's, keeping one value per cell.
         */
        static LinkedConstant keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkedConstant(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed lookup fails the same way each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a Lookup as the first of at least two parameters, as a bootstrap method
                // must have; otherwise it throws BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invokeWithArguments spreads the array as the call's arguments. The identity
                // handle over arguments[2], String.class for every caller here, casts the result
                // to that type, so a result of another type raises ClassCastException, which is
                // wrapped as BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors, LinkageError among them, pass through unchanged so the name helpers can
                // catch and cache them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Later checks override earlier ones, so IncompatibleClassChangeError is only the
            // fallback; for example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError.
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }
}
