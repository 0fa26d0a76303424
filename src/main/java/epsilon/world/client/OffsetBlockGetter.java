/*
 * Answers block, fluid and block-entity queries for one chunk column at fixed chunk coordinates,
 * choosing on each call between the owner's live client level and the section data held by the
 * superclass. When the owner's level field is set, state reads go to that level's collision chunk
 * at chunkX and chunkZ. When it is null, block and fluid reads fall back to SectionBlockGetter's
 * column. The checks inside getBlockState read int constants that a static bootstrap method on
 * BootstrapHost resolves, and a per-class atomic cache keeps them.
 */
package epsilon.world.client;

import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.DimensionData;
import ac.epsilon.BootstrapHost;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Overrides the three lookups, while the superclass keeps the dimension, the column and the
 * position checker.
 */
class OffsetBlockGetter
extends SectionBlockGetter {
    /**
     * These are chunk coordinates, not block coordinates, and they go unchanged to
     * getChunkForCollisions.
     */
    final int chunkX;
    final int chunkZ;
    /**
     * Its level field decides which source each query uses. The field is read on every call, so a
     * level appearing or vanishing between calls switches the source without rebuilding this
     * object.
     */
    final ClientLevelHolder owner;

    OffsetBlockGetter(ClientLevelHolder clientLevelHolder, DimensionData dimensionData, ChunkColumn chunkColumn, BlockVisitor positionChecker, int chunkX, int chunkZ) {
        super(dimensionData, chunkColumn, positionChecker);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // Only the holder is null-checked here; the other arguments go to the superclass as given.
        this.owner = Objects.requireNonNull(clientLevelHolder);
    }

    @Override
    public BlockState getBlockState(BlockPos blockPos) {
        BlockState blockState;
        // With no live level, the answer comes from the cached column held by the superclass.
        if (this.owner.level == null) {
            // Spins until the linked constant reads zero.
            if (linkedInt0() == 0) {
                while (true) {
                    if (linkedInt1() == 0) {
                        break;
                    }
                }
            }
            blockState = super.getBlockState(blockPos);
        } else {
            // Passes the full world position to the chunk returned for these chunk coordinates,
            // without checking that blockPos lies inside that chunk.
            blockState = this.owner.level.getChunkForCollisions(this.chunkX, this.chunkZ).getBlockState(blockPos);
            // When the linked value is nonzero, the live result returns at once; otherwise it goes
            // through the trailing loop and then returns the same state.
            if (linkedInt2() != 0) {
                return blockState;
            }
        }
        // Shared exit for both branches; the state already chosen is not changed here.
        while (true) {
            if (linkedInt3() == 0) {
                break;
            }
        }
        return blockState;
    }

    @Override
    public FluidState getFluidState(BlockPos blockPos) {
        // Makes the same source choice as getBlockState, without the linked-constant checks.
        if (this.owner.level == null) {
            return super.getFluidState(blockPos);
        }
        return this.owner.level.getChunkForCollisions(this.chunkX, this.chunkZ).getFluidState(blockPos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos blockPos) {
        // Block entities have no fallback to the cached column; the level is fetched through
        // requireLevel on every call.
        return this.owner.requireLevel().getChunkForCollisions(this.chunkX, this.chunkZ).getBlockEntity(blockPos);
    }

    /**
     * Per-class cache of resolved values, one slot per linked method: slot 1 holds the bootstrap
     * handle, and slots 0, 2, 3 and 4 hold int constants.
     */
    private static final class LinkageCache {
        /**
         * Five slots, indices 0 to 4; an empty slot means the value has not been resolved yet.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray(5);
        final Object value;
        /**
         * Set instead of value when resolution failed, so later reads replay the failure instead
         * of retrying.
         */
        final java.lang.LinkageError error;

        LinkageCache(Object v, java.lang.LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static LinkageCache keep(int slot, Object v, java.lang.LinkageError e) {
            // compareAndSet only fills an empty slot, so when two threads resolve at once, the
            // first stored entry wins and both callers return it.
            cells.compareAndSet(slot, null, new LinkageCache(v, e));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every read, as the same error instance.
                throw error;
            }
            return value;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap handle that has fewer than two parameters or whose first
                // parameter is not Lookup, before invoking it.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // args[2] is the requested type, which is int.class for every caller here. Passing
                // the bootstrap result through identity for that type unboxes and checks it, so a
                // result that cannot convert fails at this point.
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error throwable) {
                throw throwable;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for call sites: it invokes the bootstrap and accepts the result only if it is a
         * CallSite whose target type equals args[2].
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error throwable) {
                throw throwable;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError; a cause that is
         * already a LinkageError is returned as it is.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)e.getCause();
            }
            java.lang.LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            // The instanceof checks run in order and the last match wins; with no match, the
            // result stays IncompatibleClassChangeError. For example, a NoSuchMethodException
            // becomes NoSuchMethodError.
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    /**
     * Resolves and caches the bootstrap handle in slot 1: the static method named a on
     * BootstrapHost, with the signature from linkedType. Lookup failures are converted by failure
     * and cached, so later calls throw the same error.
     */
    private static java.lang.invoke.MethodHandle linkedHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle target = callerLookup.findStatic(BootstrapHost.class, "a", linkedType());
                cache = LinkageCache.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(1, null, carrier);
            }
        }
        return (java.lang.invoke.MethodHandle)cache.get();
    }

    /**
     * Bootstrap signature: the caller's Lookup, a name, the requested type, a long and an int,
     * returning Object.
     */
    private static java.lang.invoke.MethodType linkedType() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class
        });
    }

    /**
     * The first call runs the bootstrap with this class's Lookup, a name, int.class and two
     * numeric arguments, then caches the boxed result in slot 0; after that, reads come from the
     * cache. A LinkageError, which includes BootstrapMethodError, is cached as well.
     */
    private static int linkedInt0() {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(0, LinkageCache.constant(linkedHandle(), callerLookup, "a", int.class, -5005991162875285565L, -1285067193), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(0, null, carrier);
            }
        }
        // Unboxes the cached Integer; the identity step in constant has already forced the value
        // to int.
        return (Integer)cache.get();
    }

    /**
     * Same resolve-once pattern as linkedInt0, stored in slot 2.
     */
    private static int linkedInt1() {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(2, LinkageCache.constant(linkedHandle(), callerLookup, "c", int.class, 6548694386178810820L, 702295505), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(2, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Same pattern, stored in slot 3; getBlockState reads it only on the live-level branch.
     */
    private static int linkedInt2() {
        LinkageCache cache = LinkageCache.cells.get(3);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(3, LinkageCache.constant(linkedHandle(), callerLookup, "d", int.class, -7168199352983063637L, -144089592), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(3, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Same pattern, stored in slot 4; both branches of getBlockState reach the loop that reads it.
     */
    private static int linkedInt3() {
        LinkageCache cache = LinkageCache.cells.get(4);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(4, LinkageCache.constant(linkedHandle(), callerLookup, "b", int.class, 9053526505660141450L, -1150056057), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(4, null, carrier);
            }
        }
        return (Integer)cache.get();
    }
}
