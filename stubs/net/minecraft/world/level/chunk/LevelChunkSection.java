// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    public static final int SECTION_SIZE = 16 * 16 * 16;

    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private short tickingFluidCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory containers) {
        this(containers.createForBlockStates(), containers.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        return Blocks.AIR.defaultBlockState();
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public boolean hasFluid() {
        return false;
    }

    public boolean isRandomlyTicking() {
        return isRandomlyTickingBlocks() || isRandomlyTickingFluids();
    }

    public boolean isRandomlyTickingBlocks() {
        return tickingBlockCount > 0;
    }

    public boolean isRandomlyTickingFluids() {
        return tickingFluidCount > 0;
    }

    public void recalcBlockCounts() {
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return null;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return false;
    }

    public void read(FriendlyByteBuf buf) {
    }

    public void readBiomes(FriendlyByteBuf buf) {
    }

    public void write(FriendlyByteBuf buf) {
    }

    public int getSerializedSize() {
        return 0;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.recreate(), biomes.recreate());
    }

    public void acquire() {
    }

    public void release() {
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, int x, int y, int z) {
    }
}
