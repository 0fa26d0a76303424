// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected BlockEntityType<?> type;

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    protected BlockPos worldPosition;
    protected BlockState blockState;

    /** A block entity at pos for state; the stand-in's tag carries no type, so the class is plain. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntity entity = new BlockEntity();
        entity.worldPosition = pos;
        entity.blockState = state;
        entity.loadWithComponents(tag, registries);
        return entity;
    }

    /** Stand-in: the tag carries no entries, so nothing is loaded. */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        return new CompoundTag();
    }
}
