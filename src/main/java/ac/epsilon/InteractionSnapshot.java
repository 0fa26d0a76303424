package ac.epsilon;

import java.util.UUID;

/** The stored state of an interaction entity. */
public final class InteractionSnapshot implements EntityKind {
    public final int entityId;
    public final UUID uuid;
    /** Null until the entity's data is known. */
    public PackedData entityData;
    public EntitySnapshot bounds;
    public int tickCount, boardingCooldown;
    public HolderRef holderState;

    public InteractionSnapshot(int entityId, UUID uuid) {
        this.entityId = entityId;
        this.uuid = uuid;
    }
}
