package epsilon.world.client;

import ac.epsilon.ClientEvent;
import ac.epsilon.EntityMessage;
import ac.epsilon.ModelEntry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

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
        EntitySeeds.seedEntityEffects(entity);
        if (kind.entityData != null) {
            EntityDataBridge.syncEntityData(entity, kind.entityData);
            sync.applyState(entity, kind.bounds);
            EntityStateSync2.applyState(entity, kind.base);
            if (entity instanceof LivingEntity living) {
                EntityStateSync.applyState(living, kind.living, kind.head);
                AttributeMapAccess.restoreSnapshot(living.getAttributes(), kind.attributes);
            }
            if (entity instanceof Mob mob) EntityStateSync.applyBodyControl(mob, kind.body);
            if (entity instanceof Leashable leashable) LeashSupport.applyLeash(leashable, kind.leash, level);
            EntityStateCodec.restoreEntity(entity, kind.state, level);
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
        ChunkManager level = (ChunkManager) entity.level();
        kind.base = EntityStateSync2.captureState(entity, kind.base);
        if (entity instanceof LivingEntity living) {
            kind.living = EntityStateSync.captureState(living, kind.living);
            kind.head = EntityStateSync.captureHeadState(living, kind.head);
            kind.attributes = AttributeMapAccess.ensureSnapshot(living.getAttributes(), kind.attributes);
        }
        if (entity instanceof Mob mob) kind.body = EntityStateSync.captureBodyControl(mob, kind.body);
        if (entity instanceof Leashable leashable) kind.leash = LeashSupport.captureLeash(leashable, level);
        kind.state = EntityStateCodec.snapshotEntity(entity, kind.state, level);
    }
}
