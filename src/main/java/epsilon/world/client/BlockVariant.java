package epsilon.world.client;

import ac.epsilon.ClientEvent;
import ac.epsilon.EntityMessage;
import ac.epsilon.ColorKind;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** A tracked entity of the ColorKind kind, shown by the live entity its type creates. */
final class BlockVariant implements EffectVariant {
    private final ColorKind kind;
    private final Entity entity;
    private final EntityStateCache sync = new EntityStateCache();

    BlockVariant(ChunkManager level, ColorKind kind) {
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
    static AABB boundingBoxOf(ColorKind kind) {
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
