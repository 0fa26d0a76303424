package ac.epsilon;

import java.util.UUID;

/** The stored state of an entity shown through BlockVariant. */
public final class ColorKind implements EntityKind {
    public final int entityId;
    public final UUID uuid;
    public final String type;
    /** Null until the entity's data is known. */
    public PackedData entityData;
    public EntitySnapshot bounds;

    public ColorKind(int entityId, UUID uuid, String type) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
    }

    /** Whether the entity type belongs to this kind; none is known yet, so such types become ModelEntry. */
    public static boolean matches(String type) {
        return false;
    }
}
