package epsilon.world.client;

import ac.epsilon.ClientEvent;
import ac.epsilon.EntityMessage;
import ac.epsilon.TrackedKind;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** A tracked entity of the TrackedKind kind, shown by the live entity its type creates. */
final class ItemVariant implements EffectVariant {
    private final TrackedKind kind;
    private final Entity entity;
    private final EntityStateCache sync = new EntityStateCache();

    ItemVariant(ChunkManager level, TrackedKind kind) {
        this.kind = kind;
        entity = ModelVariant.createEntity(kind.type, level);
        entity.setId(kind.entityId);
        entity.setUUID(kind.uuid);
        if (kind.entityData != null) {
            EntityDataBridge.syncEntityData(entity, kind.entityData);
            sync.applyState(entity, kind.bounds);
        }
    }

    /** The kind's stored bounding box. */
    static AABB boundingBoxOf(TrackedKind kind) {
        return EntityStateCache.toAABB(kind.bounds);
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
