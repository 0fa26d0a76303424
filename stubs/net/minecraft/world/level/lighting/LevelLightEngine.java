// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: only the members this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.ChunkSource;

public class LevelLightEngine {
    private final ChunkSource chunks;
    private final boolean hasBlockLight;
    private final boolean hasSkyLight;

    public LevelLightEngine(ChunkSource chunks, boolean hasBlockLight, boolean hasSkyLight) {
        this.chunks = chunks;
        this.hasBlockLight = hasBlockLight;
        this.hasSkyLight = hasSkyLight;
    }
}
