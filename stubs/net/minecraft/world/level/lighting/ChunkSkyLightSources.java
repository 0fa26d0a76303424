// Stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkSkyLightSources {
    private final BitStorage heightmap = null;
    private final int minY;

    public ChunkSkyLightSources(LevelHeightAccessor level) {
        this.minY = level.getMinY();
    }

    public boolean update(BlockGetter level, int x, int y, int z) {
        return false;
    }

    public int getLowestSourceY(int x, int z) {
        return minY;
    }

    public int getHighestLowestSourceY() {
        return minY;
    }

    public void fillFrom(ChunkAccess chunk) {
    }
}
