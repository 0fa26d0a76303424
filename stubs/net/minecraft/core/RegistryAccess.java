// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only the members this project calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Stream<RegistryEntry<?>> registries();

    @Override
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    default Frozen freeze() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new HashMap<>();
        registries().forEach(e -> map.put(e.key(), e.value()));
        return new ImmutableRegistryAccess(map).new FrozenView();
    }

    /** One registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }

    /** A registry access whose registries no longer change. */
    interface Frozen extends RegistryAccess {
    }

    /** A registry access over a fixed map of registries. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries;

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries = Map.copyOf(registries);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<RegistryEntry<?>> registries() {
            return registries.entrySet().stream().map(e -> new RegistryEntry(e.getKey(), e.getValue()));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<E> registry = (Registry<E>) registries.get(key);
            if (registry == null) {
                throw new NoSuchElementException("Missing registry: " + key);
            }
            return registry;
        }

        @Override
        public Frozen freeze() {
            return new FrozenView();
        }

        /** This access seen as frozen. */
        final class FrozenView implements Frozen {
            @Override
            public Stream<RegistryEntry<?>> registries() {
                return ImmutableRegistryAccess.this.registries();
            }

            @Override
            public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                return ImmutableRegistryAccess.this.lookupOrThrow(key);
            }

            @Override
            public Frozen freeze() {
                return this;
            }
        }
    }
}
