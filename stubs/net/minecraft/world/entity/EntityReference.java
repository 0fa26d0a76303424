// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: only the members this project calls.
package net.minecraft.world.entity;

import java.util.UUID;

/** A reference to an entity by UUID. */
public final class EntityReference<T> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }
}
