/*
 * Copies a shulker box block entity's animation state into ShulkerData and back. Three VarHandles,
 * found in the static initializer from field names that string-bootstrap accessors resolve, read
 * and write the status, progress and previous-progress fields directly. captureState reads them
 * with the bounding box and returns null for a box that is CLOSED with both progress values at
 * their resting constants; restoreState writes a captured state back. Status and phase are
 * converted by enum constant name both ways, so AnimationStatus and AnimationPhase must share
 * names or valueOf throws IllegalArgumentException.
 */
package epsilon.world.client;

import ac.epsilon.AnimationPhase;
import ac.epsilon.BootstrapHost;
import ac.epsilon.BoundingBoxData;
import ac.epsilon.ShulkerData;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Static-only, and the private constructor keeps it from being instantiated; the static
 * initializer must finish before either method can run.
 */
final class ShulkerStateCodec {

    /**
     * Handles on the block entity's status, progress and previous-progress fields, assigned once
     * in the static initializer.
     */
    private static final VarHandle statusHandle;
    private static final VarHandle progressHandle;
    private static final VarHandle previousProgressHandle;

    static {
        // The name accessors run here, during class initialization, so a failed name or handle
        // lookup leaves the class unusable; each handle's declared field type must match the
        // values read and written below.
        statusHandle = ac.epsilon.client.FieldHandles.findVarHandle(ShulkerBoxBlockEntity.class, statusFieldName(), ShulkerBoxBlockEntity.AnimationStatus.class);
        progressHandle = ac.epsilon.client.FieldHandles.findVarHandle(ShulkerBoxBlockEntity.class, progressFieldName(), float.class);
        previousProgressHandle = ac.epsilon.client.FieldHandles.findVarHandle(ShulkerBoxBlockEntity.class, previousProgressFieldName(), float.class);
    }

    private ShulkerStateCodec() {}

    /** Writes the stored animation status and progress values back into the shulker box. */
    static void restoreState(ShulkerBoxBlockEntity shulker, ShulkerData state) {
        // Status goes through its name because ShulkerData stores an AnimationPhase, not the block
        // entity's own enum.
        statusHandle.set(shulker, ShulkerBoxBlockEntity.AnimationStatus.valueOf(state.animationPhase().name()));
        // Both progress values are written without checks, so any float the state holds is stored
        // as given.
        progressHandle.set(shulker, state.progress());
        previousProgressHandle.set(shulker, state.previousProgress());
    }

    /** Captures the animation state and bounding box, or null when the box is closed and at rest. */
    static ShulkerData captureState(ShulkerBoxBlockEntity shulker, BlockState state) {
        // Status comes from the public getter while both progress values need the handles; all
        // three are read before any test.
        ShulkerBoxBlockEntity.AnimationStatus animationStatus = shulker.getAnimationStatus();
        float progress = (float) progressHandle.get(shulker);
        float previousProgress = (float) previousProgressHandle.get(shulker);
        // Only a CLOSED box can yield null; every other status always produces full data with a
        // bounding box.
        if (animationStatus == ShulkerBoxBlockEntity.AnimationStatus.CLOSED) {
            if (zeroGuardA() == 0) {
                while (zeroGuardB() != 0) {
                }
            }
            // Floats are compared exactly, so a closed box whose progress differs from a resting
            // value by any amount is still captured; for example, if progress equals
            // closedProgress but previousProgress does not, data is returned.
            if (progress == closedProgress()
                    && previousProgress == closedPreviousProgress()) {
                if (zeroGuardC() == 0) {
                    while (zeroGuardC() != 0) {
                    }
                }
                // A null result carries no bounding box either.
                return null;
            }
        }
        // The bounding box depends on the passed block state, and its six coordinates are copied
        // into a BoundingBoxData so the result holds no AABB.
        AABB boundingBox = shulker.getBoundingBox(state);
        return new ShulkerData(
                AnimationPhase.valueOf(animationStatus.name()),
                progress,
                previousProgress,
                new BoundingBoxData(boundingBox.minX, boundingBox.minY, boundingBox.minZ, boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ));
    }

    /**
     * Slot 0, resolved once through stringBootstrap and cached together with any LinkageError,
     * which get then rethrows on every call.
     */
    private static String statusFieldName() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -922548427), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 1 caches the handle for BootstrapHost's String-returning bootstrap; failure turns a
     * ReflectiveOperationException into a LinkageError so it can be cached.
     */
    private static MethodHandle stringBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Unlike intBootstrapType, this takes a String in fourth place and returns String; findStatic
     * needs an exact match.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slots 2 and 3 follow the same pattern as slot 0.
     */
    private static String progressFieldName() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 317075474), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String previousProgressFieldName() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 558290967), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int zeroGuardA() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -6596614406272366691L, 1279702136), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5 caches a second bootstrap handle used for both int and float constants; the class
     * passed to constant decides which type comes back.
     */
    private static MethodHandle intBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, MethodHandles.lookup().findStatic(BootstrapHost.class, "", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(5, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int zeroGuardB() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -3603467634719303453L, -188963857), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Requesting float.class makes constant convert the bootstrap's Object result to float, or
     * fail with BootstrapMethodError.
     */
    private static float closedProgress() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(intBootstrap(), MethodHandles.lookup(), "", float.class, -2942402461577219765L, 1279702136), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 8, resolved the same way as slot 7.
     */
    private static float closedPreviousProgress() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.constant(intBootstrap(), MethodHandles.lookup(), "", float.class, 6448464633531735949L, 865662407), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 9 is the last; cells here has 10 entries, separate from the other class's array of the
     * same name.
     */
    private static int zeroGuardC() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -486120119803087116L, 444470625), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches lazily resolved constants and bootstrap handles, or the error raised while resolving them. */
    private static final class LinkageCell {
        /**
         * One lazily filled entry per slot 0 to 9; null means not yet resolved.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled, so racing threads all get the first stored cell back.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed lookup is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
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
         * Checks that the bootstrap takes a Lookup first, invokes it, and converts the result to
         * the class in args[2]; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError, reusing a cause that
         * already is one and otherwise attaching the original cause or the exception itself.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
