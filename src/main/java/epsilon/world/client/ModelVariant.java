package epsilon.world.client;

import ac.epsilon.ClientEvent;
import ac.epsilon.EntityMessage;
import ac.epsilon.ModelEntry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/** A tracked entity of any other kind, shown by the live entity its type creates. */
final class ModelVariant implements EffectVariant {
    private final ModelEntry kind;
    private final Entity entity;
    private final EntityStateCache sync = new EntityStateCache();

    ModelVariant(ChunkManager level, ModelEntry kind) {
        this.kind = kind;
        entity = createEntity(kind.type, level);
        entity.setId(kind.entityId);
        entity.setUUID(kind.uuid);
        if (kind.entityData != null) {
            EntityDataBridge.syncEntityData(entity, kind.entityData);
            sync.applyState(entity, kind.bounds);
        }
    }

    /** A new entity of the named type in the level, or null for an unknown type. */
    static Entity createEntity(String type, ChunkManager level) {
        return EntityType.byString(type).map(t -> t.create(level, EntitySpawnReason.LOAD)).orElse(null);
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public void applyUpdate(ClientEvent event) {
        if (!VehicleSyncHandler.applyPacket(entity, event) && event instanceof EntityMessage message) {
            EntityDataBridge.applyDataUpdate(entity, message);
        }
    }

    @Override
    public void clientTick() {
        kind.entityData = EntityDataBridge.packDirtyData(entity, kind.entityData);
        kind.bounds = sync.resolveState(entity, kind.bounds);
    }
}
