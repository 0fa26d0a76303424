// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members this project calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/** A level: block reads go through its chunk source, the rest is left to the subclass. */
public abstract class Level implements BlockGetter {
    private final RandomSource random = RandomSource.create();

    public RandomSource getRandom() {
        return random;
    }

    /** Stand-in: the level's clock is not modelled, so game time stays 0. */
    public long getGameTime() {
        return 0L;
    }

    public final boolean isClientSide;
    private final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final boolean isDebug;
    private final long biomeZoomSeed;
    private final int maxChainedNeighborUpdates;
    private final PalettedContainerFactory palettedContainerFactory;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                    Holder<DimensionType> dimensionTypeRegistration, boolean isClientSide, boolean isDebug,
                    long biomeZoomSeed, int maxChainedNeighborUpdates) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionTypeRegistration;
        this.isClientSide = isClientSide;
        this.isDebug = isDebug;
        this.biomeZoomSeed = biomeZoomSeed;
        this.maxChainedNeighborUpdates = maxChainedNeighborUpdates;
        this.palettedContainerFactory = PalettedContainerFactory.create(registryAccess);
    }

    public abstract ChunkSource getChunkSource();

    protected abstract LevelEntityGetter<Entity> getEntities();

    public abstract TickRateManager tickRateManager();

    public abstract ClockManager clockManager();

    public abstract WorldBorder getWorldBorder();

    public abstract Scoreboard getScoreboard();

    public abstract Entity getEntity(int id);

    public abstract List<? extends Player> players();

    public abstract Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);

    public float getRelativeTickSpeed() {
        return 1.0F;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DimensionType dimensionType() {
        return dimensionTypeRegistration.value();
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    @Override
    public int getMinY() {
        return dimensionType().minY();
    }

    /** The chunk holding the block column at chunk coordinates x, z (an empty chunk where none is stored). */
    public ChunkAccess getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, ChunkStatus.FULL, true);
    }

    public BlockGetter getChunkForCollisions(int x, int z) {
        return getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** Stand-in: block collision shapes are not modelled here, so every box is free. */
    public boolean noCollision(Entity entity, AABB box) {
        return true;
    }
}
