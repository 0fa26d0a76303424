// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FluidState {
    /** This stand-in gives every fluid state an empty shape. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    public Fluid type;
    public boolean source;
    public Vec3 flow = Vec3.ZERO;

    public Fluid getType() {
        return type;
    }

    /** A state is empty when it holds no fluid. */
    public boolean isEmpty() {
        return type == null;
    }

    public boolean isSource() {
        return source;
    }

    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        return flow;
    }
}
