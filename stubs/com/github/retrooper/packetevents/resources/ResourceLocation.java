// Stand-in for packetevents' com.github.retrooper.packetevents.resources.ResourceLocation: only the members this project calls.
package com.github.retrooper.packetevents.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String key;

    public ResourceLocation(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** "namespace:key". */
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
