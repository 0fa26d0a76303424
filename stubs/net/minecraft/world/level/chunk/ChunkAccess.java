// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickContainerAccess;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected ChunkSkyLightSources skyLightSources;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    public ChunkAccess(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor,
                       PalettedContainerFactory containers, long inhabitedTime, LevelChunkSection[] sections,
                       BlendingData blendingData) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = sections;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    public ChunkStatus getPersistedStatus() {
        return null;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return Set.of();
    }

    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        return null;
    }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        return null;
    }

    public void setBlockEntityNbt(CompoundTag nbt) {
    }

    public void setBlockEntity(BlockEntity entity) {
    }

    public void removeBlockEntity(BlockPos pos) {
    }

    public void addEntity(Entity entity) {
    }

    public BlockState setBlockState(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        return null;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return getMinY();
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).data = data;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap());
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    public TickContainerAccess<Block> getBlockTicks() {
        return null;
    }

    public TickContainerAccess<Fluid> getFluidTicks() {
        return null;
    }

    public PackedTicks getTicksForSerialization(long currentTime) {
        return null;
    }

    public record PackedTicks() {
    }
}
