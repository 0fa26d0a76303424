package ac.epsilon;

import java.util.UUID;

/** The stored state of any other entity (the fallback kind). */
public final class ModelEntry implements EntityKind {
    public final int entityId;
    public final UUID uuid;
    public final String type;
    /** Null until the entity's data is known. */
    public PackedData entityData;
    public EntitySnapshot bounds;
    /** The entity's extra state, if any (its equipment is read); may be null. */
    public EntityExtraState entryData;

    public ModelEntry(int entityId, UUID uuid, String type) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
    }
}
