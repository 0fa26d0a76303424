// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerFactory: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Makes the block-state and biome containers of a section. */
public class PalettedContainerFactory {
    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory();
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(new Strategy<>(Block.BLOCK_STATE_REGISTRY, 4));
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(new Strategy<>(new IdMapper<>(), 2));
    }
}
