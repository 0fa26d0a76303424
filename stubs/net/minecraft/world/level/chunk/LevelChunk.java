// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;

public class LevelChunk extends ChunkAccess {
    protected final Level level;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkTicks<Block> blockTicks,
                      LevelChunkTicks<Fluid> fluidTicks, long inhabitedTime, LevelChunkSection[] sections,
                      PostLoadProcessor postLoad, BlendingData blendingData) {
        super(pos, upgradeData, level, level.palettedContainerFactory(), inhabitedTime, sections, blendingData);
        this.level = level;
    }

    /** The section holding block y, or null outside the column. */
    private LevelChunkSection sectionAt(int y) {
        int index = getSectionIndex(y);
        return index >= 0 && index < sections.length ? sections[index] : null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = sectionAt(pos.getY());
        return section == null ? Blocks.AIR.defaultBlockState()
                : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getFluidState(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState getFluidState(int x, int y, int z) {
        LevelChunkSection section = sectionAt(y);
        return section == null ? Blocks.AIR.defaultBlockState().getFluidState()
                : section.getFluidState(x & 15, y & 15, z & 15);
    }

    /** Writes the state into its section and returns the previous one; null outside the column. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        LevelChunkSection section = sectionAt(pos.getY());
        return section == null ? null
                : section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    /** The stored block entity at pos; this stand-in creates none. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        return blockEntities.get(pos);
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    public void clearAllBlockEntities() {
        blockEntities.clear();
    }

    public void registerAllBlockEntitiesAfterLevelLoad() {
    }

    public enum EntityCreationType {
        IMMEDIATE,
        CHECK
    }

    public interface PostLoadProcessor {
    }
}
