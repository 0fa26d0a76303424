package ac.epsilon.inventory.client;

import ac.epsilon.client.FieldHandles;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Indexes the registries whose tags a tag state holds, and reads registry entries. */
final class RegistryTags {
    /** Built-in registries first, then the synchronized data registries; one index per key. */
    private static final Map<ResourceKey<?>, Integer> INDEX = new HashMap<>();
    /** The owner field of a holder reference, found by its type. */
    private static final VarHandle OWNER = ownerHandle();

    static {
        BuiltInRegistries.REGISTRY.forEach(registry -> INDEX.putIfAbsent(registry.key(), INDEX.size()));
        RegistryDataLoader.SYNCHRONIZED_REGISTRIES.forEach(data -> INDEX.putIfAbsent(data.key(), INDEX.size()));
    }

    private RegistryTags() {
    }

    static int registryCount() {
        return INDEX.size();
    }

    static int registryIndexOf(ResourceKey<?> registryKey) {
        return INDEX.get(registryKey);
    }

    /** Returns the entry's id in the registry that owns it. */
    static Entry entryOf(Holder.Reference<?> ref) {
        Registry owner = (Registry) OWNER.get(ref);
        return new Entry(owner.getId(ref.value()));
    }

    /** Returns the tags the reference is bound to. */
    static Set<TagKey<?>> tagsOf(Holder.Reference<?> ref) {
        return ref.tags().collect(Collectors.toUnmodifiableSet());
    }

    private static VarHandle ownerHandle() {
        for (Field field : Holder.Reference.class.getDeclaredFields()) {
            if (field.getType() == HolderOwner.class) {
                return FieldHandles.findVarHandle(Holder.Reference.class, field.getName(), HolderOwner.class);
            }
        }
        throw new IllegalStateException("Holder.Reference has no HolderOwner field");
    }

    /** A registry entry's id. */
    record Entry(int id) {
    }
}
