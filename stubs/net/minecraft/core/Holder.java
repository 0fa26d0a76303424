// Stand-in for Minecraft's net.minecraft.core.Holder: only the members this project calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** The registered id as text, or "[unregistered]" for a direct holder. */
    String getRegisteredName();

    /** The tags this holder is bound to. */
    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a value outside any registry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Stream<TagKey<T>> tags() {
            return Stream.empty();
        }

        @Override
        public String getRegisteredName() {
            return "[unregistered]";
        }
    }

    /** A holder of a registry entry. */
    class Reference<T> implements Holder<T> {
        private final Type type;
        private final HolderOwner<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        private Set<TagKey<T>> tags = Set.of();
        private DataComponentMap components;

        protected Reference(Type type, HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.type = type;
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public String getRegisteredName() {
            return key.identifier().toString();
        }

        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        public void bindComponents(DataComponentMap components) {
            this.components = components;
        }

        /** How a reference was made. */
        public enum Type {
            STAND_ALONE, INTRUSIVE
        }
    }
}
