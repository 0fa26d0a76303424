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
    /** Snapshots of the entity's hidden client state, saved after a run and restored before the next; null until the first save. */
    public EntityState state;
    public EntityState2 base;
    public LivingEntitySnapshot living;
    public HeadRotationState head;
    public BodyControlState body;
    public LeashInfo leash;
    public AttributeState attributes;

    public ModelEntry(int entityId, UUID uuid, String type) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
    }
}
