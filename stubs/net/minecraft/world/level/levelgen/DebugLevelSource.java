// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DebugLevelSource: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class DebugLevelSource {
    public static BlockState getBlockStateFor(int x, int z) {
        return Blocks.AIR.defaultBlockState();
    }
}
