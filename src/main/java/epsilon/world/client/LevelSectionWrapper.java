package epsilon.world.client;

import ac.epsilon.ClientCallback;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.material.FluidState;

/**
 * A live section over a stored {@link LevelChunkSection2}. The live copy is made on first use, and
 * every written cell is remembered so {@link #toSnapshot} can carry the snapshot's caches over.
 */
final class LevelSectionWrapper extends DelegatingChunkSection {
    /** The container's Strategy field, found by its type. */
    private static final VarHandle strategyHandle = strategyHandle();

    private final LevelChunkSection2 snapshot;
    private LevelChunkSection section;
    /** One bit per cell, at the block-state container index of the cell. */
    private final long[] written;

    LevelSectionWrapper(LevelChunkSection2 snapshot) {
        this.snapshot = snapshot;
        this.written = new long[(LevelChunkSection.SECTION_SIZE + 63) >> 6];
    }

    private static VarHandle strategyHandle() {
        try {
            for (Field field : PalettedContainer.class.getDeclaredFields()) {
                if (field.getType() == Strategy.class) {
                    return MethodHandles.privateLookupIn(PalettedContainer.class, MethodHandles.lookup())
                            .unreflectVarHandle(field);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no Strategy field in PalettedContainer");
    }

    @Override
    LevelChunkSection getSection() {
        if (section == null) {
            section = snapshot.copySection();
        }
        return section;
    }

    /** The stored snapshot if no cell was touched, else a new snapshot of the live copy. */
    LevelChunkSection2 toSnapshot(ClientCallback context) {
        if (section == null) {
            return snapshot;
        }
        LevelChunkSection2 next = new LevelChunkSection2(LevelChunkSection2.copyWithoutCaches(section), snapshot.getRegistry());
        next.inheritCache(snapshot, written, context);
        return next;
    }

    private void markWritten(int x, int y, int z) {
        int index = ((Strategy) strategyHandle.get(getSection().getStates())).getIndex(x, y, z);
        written[index >> 6] |= 1L << index;
    }

    @Override
    public BlockState getBlockState(int x, int y, int z) {
        return getSection().getBlockState(x, y, z);
    }

    @Override
    public FluidState getFluidState(int x, int y, int z) {
        return getSection().getFluidState(x, y, z);
    }

    @Override
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        markWritten(x, y, z);
        return getSection().setBlockState(x, y, z, state);
    }

    @Override
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        markWritten(x, y, z);
        return getSection().setBlockState(x, y, z, state, useLocks);
    }

    @Override
    public boolean hasOnlyAir() {
        return getSection().hasOnlyAir();
    }

    @Override
    public boolean hasFluid() {
        return getSection().hasFluid();
    }

    @Override
    public boolean isRandomlyTicking() {
        return getSection().isRandomlyTicking();
    }

    @Override
    public boolean isRandomlyTickingBlocks() {
        return getSection().isRandomlyTickingBlocks();
    }

    @Override
    public boolean isRandomlyTickingFluids() {
        return getSection().isRandomlyTickingFluids();
    }

    @Override
    public void recalcBlockCounts() {
        // The host constructor calls this before the fields of this class are set.
        if (snapshot != null) {
            getSection().recalcBlockCounts();
        }
    }

    @Override
    public PalettedContainer<BlockState> getStates() {
        return getSection().getStates();
    }

    @Override
    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return getSection().getBiomes();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return getSection().getNoiseBiome(x, y, z);
    }

    @Override
    public boolean maybeHas(Predicate<BlockState> predicate) {
        return getSection().maybeHas(predicate);
    }

    @Override
    public void read(FriendlyByteBuf buf) {
        getSection().read(buf);
    }

    @Override
    public void readBiomes(FriendlyByteBuf buf) {
        getSection().readBiomes(buf);
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        getSection().write(buf);
    }

    @Override
    public int getSerializedSize() {
        return getSection().getSerializedSize();
    }

    @Override
    public LevelChunkSection copy() {
        return getSection().copy();
    }

    @Override
    public void acquire() {
        getSection().acquire();
    }

    @Override
    public void release() {
        getSection().release();
    }
}
