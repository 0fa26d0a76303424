/*
 * Applies a wake-up action to a player context and to a copy of it, each through its own
 * ChunkManager, which is committed and then closed. The first attempt reads the player's bed
 * orientation; if there is none, only the original context is returned and the copy is never
 * touched. With a bed, the copy's player is turned to a yaw derived from the bed direction before
 * the same action runs. The copy is dropped if it ends at exactly the same coordinates as the
 * original. collectAndWake also marks each returned context's entity dirty.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

/**
 * Ends sleeping for a context and its copy.
 */
final class SleepPlacement {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SleepPlacement() {
    }

    /**
     * Stops sleeping in bed for the context and its copy.
     */
    static List collectSleepers(ClientContext ctx,
                                Function chunks) {
        // The cast fixes the lambda's parameter type, since placeSleepers takes a raw Consumer.
        return placeSleepers(ctx, chunks, (Consumer<ClientPlayer>) player -> player.stopSleepInBed(false, false));
    }

    /**
     * Stops sleeping for the context and its copy, then refreshes each returned state.
     */
    static List collectAndWake(ClientContext ctx,
                               Function chunks) {
        // Same flow as collectSleepers but with Player::stopSleeping as the action.
        List sleepers = placeSleepers(
                ctx, chunks, (Consumer<ClientPlayer>) Player::stopSleeping);
        // Marking happens after every manager has committed and closed, and it covers the
        // single-element result as well.
        for (ClientContext sleeper : (List<ClientContext>) sleepers) {
            sleeper.entity.markDirty();
        }
        return sleepers;
    }

    /**
     * Returns an immutable list: [ctx] when the first attempt finds no bed or both players end at
     * identical x, y and z, otherwise [ctx, other].
     */
    private static List placeSleepers(
            ClientContext ctx,
            Function chunks,
            Consumer cleanupAction) {
        // The copy is taken before the first attempt changes ctx, so the second attempt starts
        // from the original state.
        ClientContext other = ctx.copy();

        // The first yaw comes from linkedConstant0; the bed orientation is read before that yaw
        // and the action are applied.
        Optional bedOrientation = trySleepAt(
                ctx, chunks, cleanupAction, linkedConstant0());
        if (bedOrientation.isEmpty()) {
            // Linked-constant guards: each loop spins while its constant is non-zero.
            if (linkedConstant1() == 0) {
                while (linkedConstant2() != 0) {
                }
            }
            // No bed: the copy is never passed to trySleepAt, so no manager is opened or committed
            // for it.
            return List.of(ctx);
        }

        // The base direction is the bed direction turned 90 degrees clockwise; a bed facing NORTH
        // gives EAST.
        Direction bedDir = ((Direction) bedOrientation.get()).getClockWise();
        float otherRot;
        // If that direction covers the angle from linkedConstant3, the opposite yaw is used. For
        // EAST, whose yRot is 270, the copy gets WEST at 90 instead.
        if (bedDir.isFacingAngle(linkedConstant3())) {
            if (linkedConstant2() == 0) {
                while (linkedConstant4() != 0) {
                }
            }
            otherRot = bedDir.getOpposite().toYRot();
        } else {
            otherRot = bedDir.toYRot();
        }
        // The second attempt's bed orientation is discarded; it plays no part in the result.
        trySleepAt(other, chunks, cleanupAction, otherRot);

        boolean collapsed = false;
        // Exact double equality: positions differing only by rounding error count as distinct and
        // keep both contexts.
        if (ctx.entity.x == other.entity.x
                && ctx.entity.y == other.entity.y) {
            if (linkedConstant5() == 0) {
                while (linkedConstant1() != 0) {
                }
            }
            if (ctx.entity.z == other.entity.z) {
                if (linkedConstant5() == 0) {
                    while (linkedConstant1() != 0) {
                    }
                }
                collapsed = true;
            }
        }
        List result;
        if (collapsed) {
            if (linkedConstant2() == 0) {
                while (linkedConstant4() != 0) {
                }
            }
            result = List.of(ctx);
        } else {
            result = List.of(ctx, other);
            if (linkedConstant1() != 0) {
                return result;
            }
        }
        while (linkedConstant4() != 0) {
        }
        return result;
    }

    /**
     * Opens a ChunkManager for the context through the supplied function, and try-with-resources
     * closes it even if the action or commit throws. A null bed orientation becomes an empty
     * Optional.
     */
    private static Optional trySleepAt(
            ClientContext ctx,
            Function chunks,
            Consumer cleanupAction,
            float yaw) {
        try (ChunkManager manager = (ChunkManager) chunks.apply(ctx)) {
            ClientPlayer player = manager.getLocalPlayer();
            Optional bedOrientation =
                    Optional.ofNullable(player.getBedOrientation());
            // Turn the player to the given yaw before the action runs.
            player.setYRotSilently(yaw);
            cleanupAction.accept(player);
            // Runs only when the action returned normally, and always before the manager closes.
            manager.commit();
            return bedOrientation;
        }
    }

    /**
     * Lazily fetches the float yaw for the first attempt from the bootstrap method and caches it,
     * or its LinkageError, in slot 0. Later calls never re-invoke the bootstrap.
     */
    private static float linkedConstant0() {
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null) {
            try {
                c = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 6352850692202129010L, 1201190443), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(0, null, e);
            }
        }
        return (float) c.get();
    }

    /**
     * Resolves static method a on BootstrapHost and caches the handle in slot 1 for all constant
     * accessors. A reflective failure is turned into a LinkageError and cached, so every accessor
     * then fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null) {
            try {
                c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                c = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Parameters are lookup, name, requested class, long and int, in the order each accessor
     * passes its arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
    }

    /**
     * Same lazy pattern, for the int in slot 2.
     */
    private static int linkedConstant1() {
        LinkageCell c = LinkageCell.cells.get(2);
        if (c == null) {
            try {
                c = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6746183879214122001L, -1597981891), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(2, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Same pattern, for the int in slot 3.
     */
    private static int linkedConstant2() {
        LinkageCell c = LinkageCell.cells.get(3);
        if (c == null) {
            try {
                c = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3420197293683677152L, 2016675678), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(3, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Float in slot 4; it is the angle tested with isFacingAngle.
     */
    private static float linkedConstant3() {
        LinkageCell c = LinkageCell.cells.get(4);
        if (c == null) {
            try {
                c = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -5675081886737039023L, -493174563), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(4, null, e);
            }
        }
        return (float) c.get();
    }

    /**
     * Same pattern, for the int in slot 5.
     */
    private static int linkedConstant4() {
        LinkageCell c = LinkageCell.cells.get(5);
        if (c == null) {
            try {
                c = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4203618872392790734L, 1570622640), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(5, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Same pattern, for the int in slot 6.
     */
    private static int linkedConstant5() {
        LinkageCell c = LinkageCell.cells.get(6);
        if (c == null) {
            try {
                c = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1289925418701860421L, 948723969), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(6, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Seven slots: slot 1 holds the bootstrap handle and the others hold one constant each.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells =
                new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is filled; a racing thread gets back the cell that won.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * Value and error are never both set by the callers; a stored error is rethrown on each
         * read.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite call)) {
                    throw new ClassCastException();
                }
                if (!call.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The identity handle for args[2] converts the bootstrap result to the requested type, so
         * a float.class request unboxes a Float. A mismatch surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it picks the LinkageError subtype
         * matching the reflective exception, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
