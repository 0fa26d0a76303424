// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public boolean isAir() {
        return false;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return false;
    }

    private final Block block;
    public VoxelShape collisionShape = Shapes.empty();
    public FluidState fluidState = new FluidState();
    public int lightDampening;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** Property values of this state; unset properties read as null. */
    public final Map<Property<?>, Comparable<?>> values = new HashMap<>();

    public boolean is(Block block) {
        return this.block == block;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return (T) values.get(property);
    }

    public boolean is(TagKey<Block> tag) {
        return false;
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return collisionShape;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos) == Shapes.block();
    }

    public int getLightDampening() {
        return lightDampening;
    }
}
