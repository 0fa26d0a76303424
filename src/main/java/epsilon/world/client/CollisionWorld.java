package epsilon.world.client;

import ac.epsilon.EntityExtraState;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The block reads a collision push needs. */
interface CollisionWorld extends BlockGetter {
    /** Returns a remote player's box at pos, from its stored pose and scale. */
    static AABB boundingBoxAt(EntityExtraState state, Vec3 pos) {
        return ClientPlayer.poseDimensions(Pose.valueOf(state.poseName)).scale(state.scale).makeBoundingBox(pos);
    }

    /** Whether the block at pos is climbable, as vanilla decides it for a living entity. */
    static boolean isClimbable(CollisionWorld world, BlockPos pos, boolean fallFlying) {
        BlockState state = world.getBlockState(pos);
        if (fallFlying && state.is(BlockTags.CAN_GLIDE_THROUGH)) {
            return false;
        }
        if (state.is(BlockTags.CLIMBABLE)) {
            return true;
        }
        if (state.getBlock() instanceof TrapDoorBlock && state.getValue(TrapDoorBlock.OPEN)) {
            BlockState below = world.getBlockState(pos.below());
            return below.is(Blocks.LADDER) && below.getValue(LadderBlock.FACING) == state.getValue(TrapDoorBlock.FACING);
        }
        return false;
    }
}
