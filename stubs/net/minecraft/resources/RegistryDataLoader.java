// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: only the members this project calls.
package net.minecraft.resources;

import java.util.List;

import net.minecraft.core.Registry;

public final class RegistryDataLoader {
    /** The data registries a server sends to its clients (filled by the host). */
    public static final List<RegistryData<?>> SYNCHRONIZED_REGISTRIES = List.of();

    private RegistryDataLoader() {
    }

    /** One data registry. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key) {
    }
}
