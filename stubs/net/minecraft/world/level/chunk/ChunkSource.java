// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    /** The chunk at x, z; with load set an absent chunk is made, otherwise it is null. */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public LevelChunk getChunk(int x, int z, boolean load) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, load);
    }

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    public abstract void tick(BooleanSupplier hasTimeLeft, boolean tickChunks);

    public abstract String gatherStats();

    public abstract int getLoadedChunksCount();

    public abstract LevelLightEngine getLightEngine();

    public abstract BlockGetter getLevel();
}
