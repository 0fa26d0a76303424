package epsilon.world.client;

import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.LevelChunkSection;

abstract class DelegatingChunkSection extends LevelChunkSection {
    DelegatingChunkSection() {
        super(null, null);
    }

    abstract LevelChunkSection getSection();

    @Override
    public void fillBiomesFromNoise(BiomeResolver resolver, int x, int y, int z) {
        // Biome filling is forwarded, arguments unchanged, to the section returned by
        // getSection().
        getSection().fillBiomesFromNoise(resolver, x, y, z);
    }
}
