// Stand-in for Minecraft's net.minecraft.tags.TagLoader: only the members this project calls.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class TagLoader {
    private TagLoader() {
    }

    /** The tags loaded for one registry. */
    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }
}
