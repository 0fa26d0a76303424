/*
 * A ChunkAccess that exposes a ChunkColumn for block and fluid reads only. The constructor wraps
 * each section of the column in LevelSectionWrapper and takes the height range from the
 * dimension's minY and height. Block and fluid reads go to a ReadOnlySectionGetter built over the
 * same column and the optional synthetic-block visitor. Status is always FULL, and every other
 * overridden method throws UnsupportedOperationException. The inhabited time and the exception
 * messages come from bootstrap methods on BootstrapHost, resolved lazily and cached per slot in
 * ConstantLinkage cells, and a failed resolution is rethrown on each later access.
 */
package epsilon.world.client;

import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.DimensionData;
import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.TickContainerAccess;

final class ReadOnlyChunk extends ChunkAccess {
    /**
     * Assigned only after super returns, because the getter is given this chunk.
     */
    private final SectionBlockGetter delegate;

    /**
     * syntheticBlocks may be null; ChunkCache passes null for its cached plain views.
     */
    ReadOnlyChunk(
            DimensionData dimension,
            ChunkColumn chunk,
            PalettedContainerFactory containers,
            BlockVisitor syntheticBlocks
    ) {
        // The chunk position comes from the column's own chunk coordinates. inhabitedTime() is
        // evaluated here, so a resolution failure aborts construction with the cached
        // LinkageError.
        super(
                new ChunkPos(chunk.chunkX(), chunk.chunkZ()),
                UpgradeData.EMPTY,
                LevelHeightAccessor.create(dimension.minY(), dimension.height()),
                containers,
                inhabitedTime(),
                toSections(chunk),
                null
        );
        delegate = new ReadOnlySectionGetter(this, dimension, chunk, syntheticBlocks);
    }

    /**
     * Keeps the order of getSections, one wrapper per section, so the array length equals the
     * column's section count.
     */
    private static LevelChunkSection[] toSections(ChunkColumn chunk) {
        return chunk.getSections().stream()
                .map(section -> new LevelSectionWrapper(section))
                .toArray(LevelChunkSection[]::new);
    }

    /**
     * Shares its message with several overrides below. ReadOnlySectionGetter throws it for
     * block-entity lookups so both classes fail the same way.
     */
    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(unsupportedMessage());
    }

    @Override
    public BlockState getBlockState(BlockPos position) {
        // Reads go through the section getter rather than the sections given to super, so the
        // getter decides what each position holds.
        return delegate.getBlockState(position);
    }

    @Override
    public FluidState getFluidState(BlockPos position) {
        return delegate.getFluidState(position);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        // Reported as FULL whatever the column holds, since the view is built from an already
        // loaded column.
        return ChunkStatus.FULL;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos position) {
        // Throws before doing anything, so no state changes. The overrides rotate among four
        // resolved messages, each cached after its first use.
        throw new UnsupportedOperationException(secondMessage());
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        throw new UnsupportedOperationException(thirdMessage());
    }

    @Override
    public CompoundTag getBlockEntityNbt(BlockPos position) {
        throw new UnsupportedOperationException(fourthMessage());
    }

    @Override
    public CompoundTag getBlockEntityNbtForSaving(BlockPos position, HolderLookup.Provider registries) {
        throw new UnsupportedOperationException(unsupportedMessage());
    }

    @Override
    public void setBlockEntityNbt(CompoundTag nbt) {
        throw new UnsupportedOperationException(secondMessage());
    }

    @Override
    public void setBlockEntity(BlockEntity entity) {
        throw new UnsupportedOperationException(thirdMessage());
    }

    @Override
    public void removeBlockEntity(BlockPos position) {
        throw new UnsupportedOperationException(fourthMessage());
    }

    @Override
    public void addEntity(Entity entity) {
        throw new UnsupportedOperationException(unsupportedMessage());
    }

    /**
     * Writes are refused like every other mutator, which keeps the wrapped column unchanged
     * through this view.
     */
    @Override
    public BlockState setBlockState(BlockPos position, BlockState state, @Block.UpdateFlags int flags) {
        throw new UnsupportedOperationException(secondMessage());
    }

    /**
     * Heightmap queries throw as well, so callers must get heights from elsewhere.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        throw new UnsupportedOperationException(thirdMessage());
    }

    @Override
    public void setHeightmap(Heightmap.Types type, long[] data) {
        throw new UnsupportedOperationException(fourthMessage());
    }

    @Override
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        throw new UnsupportedOperationException(unsupportedMessage());
    }

    @Override
    public ChunkSkyLightSources getSkyLightSources() {
        throw new UnsupportedOperationException(secondMessage());
    }

    @Override
    public TickContainerAccess<Block> getBlockTicks() {
        throw new UnsupportedOperationException(thirdMessage());
    }

    @Override
    public TickContainerAccess<Fluid> getFluidTicks() {
        throw new UnsupportedOperationException(fourthMessage());
    }

    @Override
    public PackedTicks getTicksForSerialization(long currentTime) {
        throw new UnsupportedOperationException(unsupportedMessage());
    }

    /**
     * Cell 0 holds this value. long.class makes the identity handle in constant() unbox the
     * bootstrap result to a long, and a non-Long result fails as a BootstrapMethodError.
     */
    private static long inhabitedTime() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class,
                        2625384599009315021L, 693617386), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 1 holds the same kind of constant bootstrap handle as in ChunkCache, though it is
     * resolved separately with its own cells.
     */
    private static MethodHandle constantBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BootstrapHost.class, "", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type (Lookup, String, Class, long, int) returning Object must match the target method
     * exactly.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2. It uses the string bootstrap, whose fourth argument is a String instead of a long.
     */
    private static String unsupportedMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -2113313553), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3. Its type returns String, unlike the constant bootstrap, so both handles can be
     * looked up on the same host class.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(3, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 4. It resolves once, like the other messages; after a failure, every method that uses
     * this message throws the cached LinkageError instead of UnsupportedOperationException.
     */
    private static String secondMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        1715891791), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5, resolved the same way with its own int argument.
     */
    private static String thirdMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        1059176358), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6, the last of the seven slots.
     */
    private static String fourthMessage() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -647270381), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    // Lazily resolved bootstrap results, each cached once in its own cell.
    private static final class ConstantLinkage {
        /**
         * Seven slots: 0 holds the inhabited time, 1 the constant bootstrap, 2 the shared message,
         * 3 the string bootstrap, and 4 to 6 the other three messages.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first compareAndSet to fill a slot wins. Later results for that slot are dropped and
         * the stored one is returned.
         */
        static ConstantLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new ConstantLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Errors are kept and rethrown rather than retried, so one failed resolution fails every
         * later access to that slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linkage = bootstrap.invokeWithArguments(arguments);
                if (!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) linkage;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking Lookup first and at least two parameters. arguments[2] is
         * the requested result class, and its identity handle converts the bootstrap result to it.
         * Non-Error throwables are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError cause. Otherwise it maps each reflective exception to its error
         * counterpart, defaults to IncompatibleClassChangeError, and chains the original cause or
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
