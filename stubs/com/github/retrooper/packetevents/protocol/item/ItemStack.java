// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.item.ItemStack: only the members this project calls.
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Map;
import java.util.Optional;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(() -> new ResourceLocation("minecraft", "air"), Map.of());

    private final ItemType type;
    private final Map<ComponentType<?>, Object> components;

    public ItemStack(ItemType type, Map<ComponentType<?>, Object> components) {
        this.type = type;
        this.components = components;
    }

    public ItemType getType() {
        return type;
    }

    public boolean hasComponent(ComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getComponent(ComponentType<T> type) {
        return Optional.ofNullable((T) components.get(type));
    }
}
