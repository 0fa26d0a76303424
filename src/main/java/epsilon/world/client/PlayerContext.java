package epsilon.world.client;

import ac.epsilon.EntityExtraState;
import ac.epsilon.EntityKind;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The entity a collision query runs for (a tracked player, an entity kind or the local player) and
 * the level it runs in; block reads go to the level.
 */
final class PlayerContext implements BlockGetter {
    final ChunkManager level;
    /** May be null. */
    final EntityKind kind;
    /** May be null. */
    final EntityExtraState trackedEntry;
    final ClientPlayer clientPlayer;
    final boolean descending;
    final double bottomY;

    PlayerContext(ChunkManager level, EntityKind kind, EntityExtraState trackedEntry, ClientPlayer clientPlayer,
            boolean descending, double bottomY) {
        this.level = level;
        this.kind = kind;
        this.trackedEntry = trackedEntry;
        this.clientPlayer = clientPlayer;
        this.descending = descending;
        this.bottomY = bottomY;
    }

    boolean isDescending() {
        return descending;
    }

    double bottomY() {
        return bottomY;
    }

    EntityKind kind() {
        return kind;
    }

    ChunkManager level() {
        return level;
    }

    BlockPos posAt(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }
}
