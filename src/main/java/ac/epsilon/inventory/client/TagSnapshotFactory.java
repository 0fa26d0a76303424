package ac.epsilon.inventory.client;

import ac.epsilon.DigestBuilder;
import ac.epsilon.RegistryContext;

import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Builds the per-state tag overrides of a tag state's block tags. */
final class TagSnapshotFactory {
    private TagSnapshotFactory() {
    }

    /**
     * Returns, per global block-state id, the server-sent tag set of its block, or null where the
     * block keeps its built-in tags.
     */
    static IntFunction<Set<TagKey<?>>> create(RegistryContext context, TagRegistryState state, DigestBuilder digest) {
        Set[] blockSets = state.tagSetsFor(RegistryTags.registryIndexOf(Registries.BLOCK));
        Set[] byState = new Set[Block.BLOCK_STATE_REGISTRY.size()];
        if (blockSets != null) {
            for (int id = 0; id < byState.length; id++) {
                digest.tick();
                byState[id] = blockSets[BuiltInRegistries.BLOCK.getId(Block.stateById(id).getBlock())];
            }
        }
        return id -> byState[id];
    }
}
