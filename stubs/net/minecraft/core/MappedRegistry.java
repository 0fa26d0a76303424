// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: only the members this project calls.
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/** A registry backed by plain maps. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Object lifecycle;
    private final ObjectList<Holder.Reference<T>> byId = new ObjectArrayList<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Reference2IntMap<T> toId = new Reference2IntOpenHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Object lifecycle) {
        this.key = key;
        this.lifecycle = lifecycle;
        this.toId.defaultReturnValue(-1);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Object registryLifecycle() {
        return lifecycle;
    }

    @Override
    public int getId(T value) {
        return toId.getInt(value);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return byKey.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byKey.get(key));
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byKey.values().stream();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Holder.direct(value) : holder;
    }

    @Override
    public Optional<RegistrationInfo> registrationInfo(ResourceKey<T> key) {
        return byKey.containsKey(key) ? Optional.of(RegistrationInfo.BUILT_IN) : Optional.empty();
    }

    @Override
    public boolean containsKey(ResourceKey<T> key) {
        return byKey.containsKey(key);
    }

    @Override
    public Stream<HolderSet.Named<T>> getTags() {
        return tags.values().stream();
    }

    /** Returns a lookup that answers tag queries from the loaded tags and the rest from this registry. */
    @Override
    public PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result) {
        MappedRegistry<T> reloaded = new MappedRegistry<>(key, lifecycle);
        reloaded.byId.addAll(byId);
        reloaded.byKey.putAll(byKey);
        reloaded.byLocation.putAll(byLocation);
        reloaded.byValue.putAll(byValue);
        reloaded.toId.putAll(toId);
        result.tags().forEach((tag, holders) -> reloaded.tags.put(tag, new HolderSet.Named<>(tag, List.copyOf(holders))));
        return () -> reloaded;
    }

    @Override
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        this.tags.clear();
        tags.forEach((tag, holders) -> {
            this.tags.put(tag, new HolderSet.Named<>(tag, List.copyOf(holders)));
            for (Holder<T> holder : holders) {
                if (holder instanceof Holder.Reference<T> ref) {
                    byHolder.computeIfAbsent(ref, r -> new ArrayList<>()).add(tag);
                }
            }
        });
        byKey.values().forEach(ref -> ref.bindTags(byHolder.getOrDefault(ref, List.of())));
    }

    @Override
    public Registry<T> freeze() {
        frozen = true;
        return this;
    }
}
