/*
 * Reads block and fluid states for one chunk column out of its section list, using the dimension's
 * height range to find the section for a y value. In getBlockState, debug dimensions take a
 * separate path that builds states from the position alone. Each non-debug lookup first reports x,
 * y and z to the position checker through BlockVisitor.visit. It then masks the coordinates with
 * linked int constants to index into the section. Those constants come from a bootstrap method on
 * BootstrapHost and are cached per slot in an atomic array shared by all instances of the class.
 */
package epsilon.world.client;

import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.DimensionData;
import ac.epsilon.BootstrapHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DebugLevelSource;
import net.minecraft.world.level.material.FluidState;

/**
 * Base for getters built over a ChunkColumn; OffsetBlockGetter overrides the lookups and calls
 * back here for the cached data.
 */
abstract class SectionBlockGetter
implements BlockGetter {
    /**
     * Supplies the height, the minimum y and the debug flag, which every lookup depends on.
     */
    private final DimensionData dimension;
    final ChunkColumn chunkData;
    /**
     * Receives each non-debug block and fluid position before that position is read.
     */
    final BlockVisitor positionChecker;

    SectionBlockGetter(DimensionData dimensionData, ChunkColumn chunkColumn, BlockVisitor positionChecker) {
        this.dimension = dimensionData;
        this.chunkData = chunkColumn;
        this.positionChecker = positionChecker;
    }

    /**
     * Together with getMinY, this feeds the interface's section arithmetic that getSectionIndex
     * relies on.
     */
    public int getHeight() {
        return this.dimension.height();
    }

    public int getMinY() {
        return this.dimension.minY();
    }

    /**
     * Returns null for debug dimensions, where getBlockState does not use section data, so callers
     * must check for null before iterating.
     */
    final List<LevelChunkSection2> sections() {
        return this.dimension.isDebug() ? null : this.chunkData.getSections();
    }

    @Override
    public BlockState getBlockState(BlockPos blockPos) {
        // Debug dimensions ignore the column and answer from the y value alone, comparing it with
        // two linked heights.
        if (this.dimension.isDebug()) {
            // Spins until the linked constant reads zero.
            if (linkedInt0() == 0) {
                while (true) {
                    if (linkedInt1() == 0) {
                        break;
                    }
                }
            }
            // The first linked height yields barrier blocks.
            if (blockPos.getY() == linkedInt2()) {
                if (linkedInt0() == 0) {
                    while (true) {
                        if (linkedInt3() == 0) {
                            break;
                        }
                    }
                }
                return Blocks.BARRIER.defaultBlockState();
            }
            // The second linked height yields DebugLevelSource's state for the position's x and z;
            // every other y in a debug dimension is air.
            if (blockPos.getY() == linkedInt4()) {
                if (linkedInt0() == 0) {
                    while (true) {
                        if (linkedInt5() == 0) {
                            break;
                        }
                    }
                }
                return DebugLevelSource.getBlockStateFor(blockPos.getX(), blockPos.getZ());
            }
            return Blocks.AIR.defaultBlockState();
        }
        int x = blockPos.getX();
        int y = blockPos.getY();
        int z = blockPos.getZ();
        // Reports the position before reading it, including positions that then turn out to lie
        // outside the column.
        BlockVisitor.visit(this.positionChecker, x, y, z);
        // Assuming 16-block sections and a getMinY of -64, y from -64 to -49 gives index 0, while
        // y of -65 gives a negative index, which skips straight to air below.
        int sectionIndex = this.getSectionIndex(blockPos.getY());
        if (sectionIndex >= 0) {
            if (linkedInt1() == 0) {
                while (true) {
                    if (linkedInt5() == 0) {
                        break;
                    }
                }
            }
            // An index at or past the list size means the column has no section that high.
            if (sectionIndex < this.chunkData.getSections().size()) {
                LevelChunkSection2 chunkSection = this.chunkData.getSections().get(sectionIndex);
                // The masks reduce world coordinates to positions inside the section; their values
                // come from the linked constants.
                return chunkSection.getBlockState(x & linkedInt6(), y & linkedInt7(), z & linkedInt8());
            }
            // Both outcomes of this check give air; a nonzero value only skips the trailing loop.
            if (linkedInt1() != 0) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        // Reached for negative indices and, when linkedInt1 is zero, for indices past the end of
        // the list; the result is air.
        while (true) {
            if (linkedInt5() == 0) {
                break;
            }
        }
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos blockPos) {
        // Uses the same section lookup as getBlockState but has no debug branch, so debug
        // dimensions also read from the column here.
        int x = blockPos.getX();
        int y = blockPos.getY();
        int z = blockPos.getZ();
        BlockVisitor.visit(this.positionChecker, x, y, z);
        int sectionIndex = this.getSectionIndex(blockPos.getY());
        if (sectionIndex >= 0) {
            // Spins until the linked constant reads zero.
            if (linkedInt3() == 0) {
                while (true) {
                    if (linkedInt3() == 0) {
                        break;
                    }
                }
            }
            if (sectionIndex < this.chunkData.getSections().size()) {
                LevelChunkSection2 chunkSection = this.chunkData.getSections().get(sectionIndex);
                // The fluid is taken from the block state stored in the section.
                BlockState blockState = chunkSection.getBlockState(x & linkedInt6(), y & linkedInt7(), z & linkedInt8());
                return blockState.getFluidState();
            }
            // An index past the list gives air's fluid whichever way this check goes.
            if (linkedInt0() != 0) {
                return Blocks.AIR.defaultBlockState().getFluidState();
            }
        }
        while (true) {
            if (linkedInt5() == 0) {
                break;
            }
        }
        return Blocks.AIR.defaultBlockState().getFluidState();
    }

    /**
     * Same cache scheme as OffsetBlockGetter but with ten slots: slot 1 holds the bootstrap
     * handle, and slots 0 and 2 to 9 hold int constants.
     */
    private static final class LinkageCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray(10);
        final Object value;
        /**
         * Non-null only for a failed resolution; value is then null.
         */
        final java.lang.LinkageError error;

        LinkageCache(Object v, java.lang.LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static LinkageCache keep(int slot, Object v, java.lang.LinkageError e) {
            // The first entry stored in a slot stays, so a racing thread's later result is dropped
            // and it returns the stored one.
            cells.compareAndSet(slot, null, new LinkageCache(v, e));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // Replays the cached failure on each read, which means a failed constant keeps
                // throwing from every lookup that uses it.
                throw error;
            }
            return value;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a Lookup as the first bootstrap parameter, matching linkedType.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Converts the bootstrap result to args[2], int.class here, so a result that is
                // not an Integer fails at this point.
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error throwable) {
                throw throwable;
            } catch (java.lang.Throwable throwable) {
                // Non-Error throwables from the bootstrap are wrapped so that callers only need to
                // catch LinkageError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Runs the bootstrap and demands a CallSite whose target type equals args[2].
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
         * Maps a reflective failure to the LinkageError subtype of the same kind, keeping a
         * LinkageError cause as it is.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)e.getCause();
            }
            java.lang.LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause chain ends at the original reflective exception when it has no cause of
            // its own.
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
     * Finds static a on BootstrapHost with the linkedType signature and caches the handle in slot
     * 1; every linkedInt method starts here on its first call.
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
     * Caller Lookup, name, requested type, then a long and an int.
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
     * Resolves once into slot 0, then serves the boxed value from the cache; a LinkageError,
     * BootstrapMethodError included, is cached in place of the value.
     */
    private static int linkedInt0() {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(0, LinkageCache.constant(linkedHandle(), callerLookup, "a", int.class, 6844232851573501721L, 603029760), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(0, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 2; its result decides whether the section lookup in getBlockState passes through the
     * wait loop.
     */
    private static int linkedInt1() {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(2, LinkageCache.constant(linkedHandle(), callerLookup, "c", int.class, -196109661347190796L, -1430989926), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(2, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 3; getBlockState compares y with this value to choose the barrier layer in debug
     * dimensions.
     */
    private static int linkedInt2() {
        LinkageCache cache = LinkageCache.cells.get(3);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(3, LinkageCache.constant(linkedHandle(), callerLookup, "d", int.class, -2449526678779441531L, -898158919), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(3, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 4; it uses the same name as linkedInt2 but different numeric arguments, so it is a
     * separate cached constant.
     */
    private static int linkedInt3() {
        LinkageCache cache = LinkageCache.cells.get(4);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(4, LinkageCache.constant(linkedHandle(), callerLookup, "d", int.class, -6052833268904045785L, 365551810), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(4, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 5; this is the debug height at which getBlockState asks DebugLevelSource for a state.
     */
    private static int linkedInt4() {
        LinkageCache cache = LinkageCache.cells.get(5);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(5, LinkageCache.constant(linkedHandle(), callerLookup, "d", int.class, -1431749425754422710L, 919707075), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(5, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 6; it is read by the loops at the ends of both lookups.
     */
    private static int linkedInt5() {
        LinkageCache cache = LinkageCache.cells.get(6);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(6, LinkageCache.constant(linkedHandle(), callerLookup, "b", int.class, -2978453861511129405L, 1376208903), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(6, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 7; the mask applied to x before indexing a section.
     */
    private static int linkedInt6() {
        LinkageCache cache = LinkageCache.cells.get(7);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(7, LinkageCache.constant(linkedHandle(), callerLookup, "a", int.class, 8542413979333311247L, -1412181026), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(7, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 8; the mask applied to y before indexing a section.
     */
    private static int linkedInt7() {
        LinkageCache cache = LinkageCache.cells.get(8);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(8, LinkageCache.constant(linkedHandle(), callerLookup, "b", int.class, 6422949805143189474L, -1078590408), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(8, null, carrier);
            }
        }
        return (Integer)cache.get();
    }

    /**
     * Slot 9; the mask applied to z before indexing a section.
     */
    private static int linkedInt8() {
        LinkageCache cache = LinkageCache.cells.get(9);
        if (cache == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup callerLookup = java.lang.invoke.MethodHandles.lookup();
                cache = LinkageCache.keep(9, LinkageCache.constant(linkedHandle(), callerLookup, "c", int.class, 6787987255844451235L, 152895734), null);
            } catch (java.lang.LinkageError carrier) {
                cache = LinkageCache.keep(9, null, carrier);
            }
        }
        return (Integer)cache.get();
    }
}
