/*
 * Decides from the client's block world whether the player's current spot passes a standing check.
 * It first rejects a tracked health that differs from its clamped value, then lets exempt players
 * through, then rejects players reported on ground who have a supporting block beneath them.
 * Otherwise it scans the blocks inside the player's bounds for hazard blocks or fluids, but only
 * when the bounds volume is within a tolerance. The tolerances and the ground offset are doubles
 * returned by a static method on BootstrapHost, resolved lazily through the nested Linkage cache,
 * whose shared cells hold either the value or the error raised while resolving it.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientContext;
import ac.epsilon.Entity2;
import ac.epsilon.client.ClientHooks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

final class BlockClearance {
    /**
     * Both tolerances resolve during class initialization, so a LinkageError from the bootstrap
     * makes initialization of this class fail rather than surfacing at the first check.
     */
    private static final double stepTolerance = loadStepTolerance();
    private static final double fallTolerance = loadFallTolerance();

    private BlockClearance() {
    }

    static boolean canStandAt(ClientContext ctx, BlockGetter world) {
        // The health test runs before the exemption test, so even an exempt player with a
        // mismatched health fails.
        if (ctx.data.health != ClientPlayer.clampHealth(ctx)) {
            return false;
        }
        if (ctx.settings.isExempt()) {
            return true;
        }

        Entity2 player = ctx.entity;
        // One mutable position is reused by both the support lookup and the hazard scan, so no
        // BlockPos is allocated per block visited.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        if (player.onGround && hasGroundSupport(world, player, scratch)) {
            return false;
        }

        EntityBounds regularBounds = new EntityBounds(player);
        // A volume above fallTolerance skips the scan and fails; at or below it, any hazard inside
        // the bounds fails the check.
        if (regularBounds.volume() <= fallTolerance) {
            return !containsHazard(world, regularBounds, scratch);
        }
        return false;
    }

    /**
     * Checks up to three blocks in order: the block under the player's center at floor(y minus the
     * ground offset), then the recorded support position, then the support column at that same
     * blockY. The first block matched by ClientHooks.supportBlocks ends the search with true.
     */
    private static boolean hasGroundSupport(BlockGetter world, Entity2 player, BlockPos.MutableBlockPos scratch) {
        int blockY = Mth.floor(player.y - loadGroundOffset());
        BlockState centerSupport = world.getBlockState(scratch.set(Mth.floor(player.x), blockY, Mth.floor(player.z)));
        if (ClientHooks.supportBlocks.matches(centerSupport.getBlock())) {
            return true;
        }

        // Without a recorded support position, only the center block can count as support.
        if (!player.hasSupportPos) {
            return false;
        }

        BlockState sideSupport = world.getBlockState(scratch.set(player.supportX, player.supportY, player.supportZ));
        if (ClientHooks.supportBlocks.matches(sideSupport.getBlock())) {
            return true;
        }

        // Keeps the support x and z but uses the center's blockY, which catches a support block
        // recorded at a different height.
        sideSupport = world.getBlockState(scratch.set(player.supportX, blockY, player.supportZ));
        return ClientHooks.supportBlocks.matches(sideSupport.getBlock());
    }

    /**
     * Walks every block in the inclusive ranges of the bounds; with min 0 and max 1 on each axis
     * it visits 2×2×2 = 8 positions. Air is skipped before either hazard test, and the first block
     * whose type or non-empty fluid matches a hazard set returns true.
     */
    private static boolean containsHazard(BlockGetter world, EntityBounds bounds, BlockPos.MutableBlockPos scratch) {
        for (int x = bounds.minBlockX(); x <= bounds.maxBlockX(); x++) {
            for (int y = bounds.minBlockY(); y <= bounds.maxBlockY(); y++) {
                for (int z = bounds.minBlockZ(); z <= bounds.maxBlockZ(); z++) {
                    BlockState state = world.getBlockState(scratch.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    if (ClientHooks.hazardBlocks.matches(state.getBlock())) {
                        return true;
                    }

                    FluidState fluidState = state.getFluidState();
                    if (!fluidState.isEmpty() && ClientHooks.hazardFluids.matches(fluidState.getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double loadStepTolerance() {
        // On a miss the constant is resolved and stored with compareAndSet, so when two threads
        // race, both get the value kept by the first store.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 7667982450293455230L,
                        -2065586700), null);
            } catch (LinkageError error) {
                // The LinkageError is cached as well, so every later read rethrows the same error
                // instead of retrying the resolution.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Looks up the static method a on BootstrapHost with the (Lookup, String, Class, long,
     * int)Object shape and caches the handle in cell 1. A ReflectiveOperationException is turned
     * into the matching LinkageError by failure before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Follows the same resolve-and-cache pattern as loadStepTolerance, using cell 2.
     */
    private static double loadFallTolerance() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 8762151847282709829L,
                        1987090017), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Called on every hasGroundSupport; after the first call it is only an array read of cell 7.
     */
    private static double loadGroundOffset() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2425612738903757887L,
                        -1566756016), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    // Caches constants resolved once through the bootstrap method.
    private static final class Linkage {
        /**
         * Holds one slot per constant index, and null means not yet resolved; this class uses
         * indices 0, 1, 2 and 7.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell wins. The entry returned is whatever the cell
         * holds after the attempt, which may be another thread's.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]. Errors pass through
         * unchanged, while any other Throwable becomes a BootstrapMethodError.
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
         * Requires the bootstrap to take at least two parameters with Lookup first. Its result is
         * passed through the identity handle of the class in arguments[2] (double.class here), so
         * a null or wrongly typed result throws, and that exception is wrapped as a
         * BootstrapMethodError.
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
         * A LinkageError already present as the cause is returned as is. Otherwise the exception
         * type selects IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, and the original cause (or the exception itself) is
         * attached.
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
         * Throws any Throwable without declaring it, because the cast to T is unchecked and
         * erased; the RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
