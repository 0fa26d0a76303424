/*
 * Converts an entity's movement state to and from immutable EntitySnapshot values, and avoids
 * rebuilding a snapshot when nothing has changed. resolveState reads the entity. If the caller
 * passes back the snapshot it last returned, and the entity's dimensions, position, motion, codec
 * base and box are the very same objects with matching primitive fields, that snapshot is returned
 * as is. Otherwise buildState makes a new snapshot, reusing every sub-value that equals one in the
 * old snapshot. applyState writes a snapshot onto the entity and drops the cached snapshot, so the
 * next resolveState does not trust identities that are now stale.
 */
package epsilon.world.client;

import ac.epsilon.BoundingBoxData;
import ac.epsilon.EntityPosition;
import ac.epsilon.EntitySnapshot;
import ac.epsilon.Pose2;
import ac.epsilon.Range2;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class EntityStateCache {
    /**
     * The snapshot last returned by resolveState. The fields below hold the exact entity objects
     * seen when it was built, which resolveState compares by reference.
     */
    private EntitySnapshot cachedState;
    private EntityDimensions cachedDimensions;
    private Vec3 cachedPosition;
    private Vec3 cachedDeltaMovement;
    private Vec3 cachedPositionBase;
    private AABB cachedBoundingBox;
    /**
     * Used as the source when there is no previous snapshot. Its null parts make each reuse helper
     * skip both comparisons and allocate a fresh value.
     */
    private static final EntitySnapshot EMPTY_STATE = new EntitySnapshot(null, null, null, null, null, null, null, false, false, null, null, null);

    void applyState(Entity entity, EntitySnapshot snapshot) {
        EntityDataBridge.setDimensions(entity, EntityDimensionsMapper.toDimensions(snapshot.pose()));
        EntityDataBridge.setPosition(entity, PlayerEntity.toVec3(snapshot.position()));
        // Runs after the dimensions and position are written, so any box those earlier calls
        // derived is overwritten by the snapshot's own box.
        entity.setBoundingBox(toAABB(snapshot));
        entity.setOldPosAndRot(PlayerEntity.toVec3(snapshot.oldPosition()), snapshot.oldRotation().yRot(), snapshot.oldRotation().xRot());
        // The snapshot keeps the previous position apart from the old position, so it is written
        // field by field here.
        entity.xo = snapshot.previousPosition().x();
        entity.yo = snapshot.previousPosition().y();
        entity.zo = snapshot.previousPosition().z();
        entity.setYRot(snapshot.rotation().yRot());
        entity.setXRot(snapshot.rotation().xRot());
        entity.setDeltaMovement(PlayerEntity.toVec3(snapshot.deltaMovement()));
        entity.getPositionCodec().setBase(PlayerEntity.toVec3(snapshot.positionBase()));
        // The supporting block is stored as a packed long; null becomes an empty Optional.
        EntityDataBridge.setGroundState(entity, snapshot.onGround(), snapshot.wasOnGround(), Optional.ofNullable(snapshot.supportingBlockPos()).map(BlockPos::of));
        // The entity's fields were just replaced, so a later resolveState must not take the
        // identity fast path against the earlier snapshot.
        cachedState = null;
    }

    // Returns the given snapshot unchanged when neither it nor the entity's tracked state changed since the last call.
    EntitySnapshot resolveState(Entity entity, EntitySnapshot snapshot) {
        // Reference equality works as a cheap change test here: if the entity still returns the
        // same objects it returned at the last rebuild, the position, motion, codec base, box and
        // dimensions are taken as unchanged. A null snapshot, or any snapshot other than the last
        // one returned, always fails this test.
        EntityDimensions currentDimensions = EntityDataBridge.getDimensions(entity);
        boolean sameSnapshot = snapshot != null && snapshot == cachedState;
        boolean sameWorldState = sameSnapshot
                && currentDimensions == cachedDimensions
                && entity.position() == cachedPosition && entity.getDeltaMovement() == cachedDeltaMovement
                && entity.getPositionCodec().getBase() == cachedPositionBase && entity.getBoundingBox() == cachedBoundingBox;
        // Old and previous positions, rotations, ground flags and the supporting block are
        // primitives or fresh Optionals, so identity cannot cover them and they are compared by
        // value.
        if (sameWorldState && matchesState(entity, snapshot)) {
            return snapshot;
        }

        // The pose is mapped again only when the snapshot or the dimensions object differs. The
        // earlier pose is passed to fromDimensions, which may reuse it.
        Pose2 pose = sameSnapshot && currentDimensions == cachedDimensions
                ? snapshot.pose()
                : EntityDimensionsMapper.fromDimensions(currentDimensions, snapshot == null ? null : snapshot.pose());
        EntitySnapshot state = buildState(entity, snapshot, pose);
        // The identities are recorded only after a rebuild, so they always describe the entity as
        // cachedState saw it.
        cachedState = state;
        cachedDimensions = currentDimensions;
        cachedPosition = entity.position();
        cachedDeltaMovement = entity.getDeltaMovement();
        cachedPositionBase = entity.getPositionCodec().getBase();
        cachedBoundingBox = entity.getBoundingBox();
        return state;
    }

    private static EntitySnapshot buildState(Entity entity, EntitySnapshot previous, Pose2 pose) {
        AABB boundingBox = entity.getBoundingBox();
        // This is the slower value comparison. When every part still matches, the previous
        // instance is kept, so callers that compare snapshots by reference see no change.
        if (previous != null
                && pose == previous.pose()
                && Comparisons.matchesPosition(entity.position(), previous.position())
                && Comparisons.matchesPosition(entity.getPositionCodec().getBase(), previous.positionBase())
                && Comparisons.matchesPosition(entity.getDeltaMovement(), previous.deltaMovement())
                && Comparisons.matchesBox(boundingBox, previous.boundingBox())
                && matchesState(entity, previous)) {
            return previous;
        }

        // oldPosition is built first because it is the fallback for the previous position. For
        // example, if xo, yo and zo equal xOld, yOld and zOld, both fields share one object.
        EntitySnapshot source = previous == null ? EMPTY_STATE : previous;
        Vec3 position = entity.position();
        // The old position is first checked against the stored old position, then against the
        // stored current position. For example, at (1.0, 64.0, 2.0) after a tick that moved the
        // entity off that spot, it matches source.position() and reuses that object.
        EntityPosition oldPosition = reuseVector(
                entity.xOld, entity.yOld, entity.zOld,
                source.oldPosition(), source.position()
        );
        return new EntitySnapshot(
                reuseVector(position.x, position.y, position.z, source.position(), null),
                oldPosition,
                reuseVector(
                        entity.xo,
                        entity.yo,
                        entity.zo,
                        source.previousPosition(), oldPosition
                ),
                toVector(entity.getPositionCodec().getBase(), source.positionBase()),
                toVector(entity.getDeltaMovement(), source.deltaMovement()),
                reuseRotation(entity.getYRot(), entity.getXRot(), source.rotation(), null),
                reuseRotation(
                        entity.yRotO, entity.xRotO,
                        source.oldRotation(), source.rotation()
                ),
                entity.onGround(),
                EntityDataBridge.getWasOnGround(entity),
                pickBlockPos(entity.mainSupportingBlockPos, source.supportingBlockPos()),
                pose,
                reuseBox(boundingBox, source.boundingBox())
        );
    }

    /**
     * An empty Optional maps to null. When the packed value equals the earlier one, the earlier
     * boxed Long is returned instead of boxing the value again.
     */
    private static Long pickBlockPos(Optional<BlockPos> blockPos, Long previousBlockPos) {
        if (blockPos.isEmpty()) {
            return null;
        }
        long value = blockPos.get().asLong();
        if (previousBlockPos != null && previousBlockPos == value) {
            return previousBlockPos;
        }
        return value;
    }

    /**
     * Returns previous when all three components match under Comparisons.equalsDouble, and a new
     * EntityPosition otherwise.
     */
    private static EntityPosition toVector(Vec3 value, EntityPosition previous) {
        double x = value.x;
        double y = value.y;
        double z = value.z;
        EntityPosition fallback = null;
        if (previous != null && Comparisons.equalsDouble(x, previous.x())
                && Comparisons.equalsDouble(y, previous.y())
                && Comparisons.equalsDouble(z, previous.z())) {
            return previous;
        }
        if (fallback != null && Comparisons.equalsDouble(x, fallback.x())
                && Comparisons.equalsDouble(y, fallback.y())
                && Comparisons.equalsDouble(z, fallback.z())) {
            return fallback;
        }
        return new EntityPosition(x, y, z);
    }

    /**
     * Tries preferred, then fallback, then allocates. Either reference may be null, and the result
     * is never null.
     */
    private static EntityPosition reuseVector(
            double x, double y, double z, EntityPosition preferred, EntityPosition fallback
    ) {
        if (preferred != null && Comparisons.equalsDouble(x, preferred.x())
                && Comparisons.equalsDouble(y, preferred.y())
                && Comparisons.equalsDouble(z, preferred.z())) {
            return preferred;
        }
        if (fallback != null && Comparisons.equalsDouble(x, fallback.x())
                && Comparisons.equalsDouble(y, fallback.y())
                && Comparisons.equalsDouble(z, fallback.z())) {
            return fallback;
        }
        return new EntityPosition(x, y, z);
    }

    /**
     * Uses the same preferred-then-fallback order for rotations, matched through
     * Comparisons.matchesRange.
     */
    private static Range2 reuseRotation(
            float yaw, float pitch, Range2 preferred, Range2 fallback
    ) {
        if (preferred != null && Comparisons.matchesRange(yaw, pitch, preferred)) {
            return preferred;
        }
        if (fallback != null && Comparisons.matchesRange(yaw, pitch, fallback)) {
            return fallback;
        }
        return new Range2(yaw, pitch);
    }

    /**
     * Reuses the stored box data when Comparisons.matchesBox accepts it; otherwise it copies the
     * six bounds.
     */
    private static BoundingBoxData reuseBox(AABB boundingBox, BoundingBoxData previous) {
        if (previous != null && Comparisons.matchesBox(boundingBox, previous)) {
            return previous;
        }
        return new BoundingBoxData(
                boundingBox.minX, boundingBox.minY, boundingBox.minZ,
                boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ
        );
    }

    /**
     * Dereferences oldPosition and previousPosition, so both must be non-null. Every snapshot
     * built by buildState has both, because reuseVector never returns null.
     */
    private static boolean matchesState(Entity entity, EntitySnapshot snapshot) {
        Optional<BlockPos> blockPos = entity.mainSupportingBlockPos;
        EntityPosition oldPosition = snapshot.oldPosition();
        EntityPosition previousPosition = snapshot.previousPosition();
        // A null supporting block in the snapshot matches only an empty Optional. Otherwise the
        // Optional must be present and its packed long equal to the stored value.
        return Comparisons.equalsDouble(entity.xOld, oldPosition.x())
                && Comparisons.equalsDouble(entity.yOld, oldPosition.y())
                && Comparisons.equalsDouble(entity.zOld, oldPosition.z())
                && Comparisons.equalsDouble(entity.xo, previousPosition.x())
                && Comparisons.equalsDouble(entity.yo, previousPosition.y())
                && Comparisons.equalsDouble(entity.zo, previousPosition.z())
                && Comparisons.matchesRange(entity.getYRot(), entity.getXRot(), snapshot.rotation())
                && Comparisons.matchesRange(
                entity.yRotO, entity.xRotO,
                snapshot.oldRotation()
        )
                && entity.onGround() == snapshot.onGround()
                && EntityDataBridge.getWasOnGround(entity) == snapshot.wasOnGround()
                && (snapshot.supportingBlockPos() == null
                ? blockPos.isEmpty()
                : blockPos.isPresent() && blockPos.get().asLong() == snapshot.supportingBlockPos());
    }

    /**
     * Rebuilds a Minecraft box from the stored bounds. The snapshot's boundingBox must be
     * non-null.
     */
    static AABB toAABB(EntitySnapshot snapshot) {
        BoundingBoxData boundingBoxData = snapshot.boundingBox();
        return new AABB(
                boundingBoxData.minX(),
                boundingBoxData.minY(),
                boundingBoxData.minZ(),
                boundingBoxData.maxX(),
                boundingBoxData.maxY(),
                boundingBoxData.maxZ()
        );
    }

}
