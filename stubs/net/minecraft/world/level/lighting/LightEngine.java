// Stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class LightEngine {
    public static VoxelShape getOcclusionShape(BlockState state, Direction direction) {
        return Shapes.empty();
    }
}
