// Stand-in for Minecraft's net.minecraft.core.Registry: only the members this project calls.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.RandomSource;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, IdMap<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    /** The registry's lifecycle marker (a data-fixer type in the host; opaque here). */
    Object registryLifecycle();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    /** The value registered under the id, or null. */
    default T getValue(Identifier id) {
        return get(id).map(Holder::value).orElse(null);
    }

    Holder<T> wrapAsHolder(T value);

    Optional<RegistrationInfo> registrationInfo(ResourceKey<T> key);

    boolean containsKey(ResourceKey<T> key);

    Stream<HolderSet.Named<T>> getTags();

    PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result);

    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

    Registry<T> freeze();

    /** A uniformly drawn entry, or empty when the registry has none. */
    default Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        List<Holder.Reference<T>> entries = listElements().toList();
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(random.nextInt(entries.size())));
    }

    /** Tags loaded for a registry but not yet bound. */
    interface PendingTags<T> {
        HolderLookup.RegistryLookup<T> lookup();
    }
}
