package epsilon.world.client;

import ac.epsilon.TagCategory;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The block tag behind each {@link TagCategory}. */
final class TagKeys {
    /** One block tag per TagCategory constant, in declaration order. */
    @SuppressWarnings("unchecked")
    private static final TagKey<Block>[] KEYS = new TagKey[0];

    private TagKeys() {
    }

    static TagKey<Block> keyOf(TagCategory category) {
        return KEYS[category.ordinal()];
    }
}
