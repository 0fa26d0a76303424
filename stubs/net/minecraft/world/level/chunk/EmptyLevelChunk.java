// Stand-in for Minecraft's net.minecraft.world.level.chunk.EmptyLevelChunk: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.ticks.LevelChunkTicks;

/** A chunk without sections: every block is air. */
public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos, UpgradeData.EMPTY, new LevelChunkTicks<>(), new LevelChunkTicks<>(), 0L,
                new LevelChunkSection[0], null, null);
    }
}
