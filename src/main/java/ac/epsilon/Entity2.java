package ac.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.util.Vector3i;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The local player's tracked entity state. The client player loads it before a tick and writes it
 * back after.
 */
public class Entity2 implements Cloneable {
    public double x, y, z;
    public EntityPosition prevPos, oldPos;
    /** An absolute point the entity's bounds must include. */
    public EntityPosition extent;
    public List<Hitbox> hitboxes = new ArrayList<>();

    public double stuckX, stuckY, stuckZ;
    public boolean inPowderSnow, wasInPowderSnow, insidePortal;
    public int portalCooldown;

    public double deltaX, deltaY, deltaZ;
    public float strafe, forward;
    public boolean jumping;

    public boolean onGround, wasOnGround, hasSupportPos;
    public int supportX, supportY, supportZ;
    public boolean horizontalCollision, minorHorizontalCollision, verticalCollision, verticalCollisionBelow;
    public double fallDistance;

    public boolean sprinting, sharedFlag, fallFlying, noGravity, wasTouchingWater, underwater;
    public Optional<Vector3i> sleepingPos = Optional.empty();

    public boolean flying, mayFly;
    public Flight flight;
    public boolean noPhysics;

    public int autoSpinAttackTicks;
    public float autoSpinAttackDmg;
    public boolean autoSpinAttack;

    public MoveContext moveContext;
    /** Null when no move is pending. */
    public PendingMove pendingMove;

    public boolean eyeInWater, crouching;
    public double waterHeight, lavaHeight;

    /** Boxes of the entities pushed against, or null when not collecting. */
    public List<BoundingBoxData> collisionBoxes;
    public boolean forcePush;

    /** One slot per RotationField. */
    public float[] rotations = new float[RotationField.values().length];
    public boolean rotationFlag, headSynced, bodySynced;
    public float headYRot, bodyYRot;
    public EntityPose pose;
    public float scale;
    public TrackedAttributes attributes = new TrackedAttributes();
    public RotationState rotationState;
    /** The box of the vehicle ridden, or null when not riding. */
    public BoundingBoxData vehicleBox;
    public boolean vehicleCollision, dirty;

    public float rotation(RotationField field) {
        return rotations[field.ordinal()];
    }

    public boolean hasRotationFlag() {
        return rotationFlag;
    }

    public boolean isHeadSynced() {
        return headSynced;
    }

    public boolean isBodySynced() {
        return bodySynced;
    }

    public float headYRot() {
        return headYRot;
    }

    public float bodyYRot() {
        return bodyYRot;
    }

    public EntityPose pose() {
        return pose;
    }

    public float scale() {
        return scale;
    }

    public TrackedAttributes attributes() {
        return attributes;
    }

    public RotationState rotationState() {
        return rotationState;
    }

    public void setYaw(float yaw) {
        rotations[RotationField.YAW.ordinal()] = yaw;
    }

    public void setPitch(float pitch) {
        rotations[RotationField.PITCH.ordinal()] = pitch;
    }

    /** Sets the head yaw in its slot and in the synced value, so both read paths agree. */
    public void setHeadYaw(float headYaw) {
        rotations[RotationField.HEAD_YAW.ordinal()] = headYaw;
        headYRot = headYaw;
    }

    public void setRot(float yRotO, float xRotO) {
        rotations[RotationField.PREV_YAW.ordinal()] = yRotO;
        rotations[RotationField.PREV_PITCH.ordinal()] = xRotO;
    }

    /** Sets the previous head yaw in its slot and in the synced body yaw, so both read paths agree. */
    public void setBodyYRot(float bodyYRot) {
        rotations[RotationField.PREV_HEAD_YAW.ordinal()] = bodyYRot;
        this.bodyYRot = bodyYRot;
    }

    public void markDirty() {
        dirty = true;
    }

    public void setSprinting(boolean sprinting, ClientContext.Settings settings) {
        this.sprinting = sprinting;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setDelta(double deltaX, double deltaY, double deltaZ) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
    }

    public boolean isRiding() {
        return vehicleBox != null;
    }

    public BoundingBoxData vehicleBox() {
        return vehicleBox;
    }

    public void markVehicleCollision() {
        vehicleCollision = true;
    }

    public void push(double dx, double dz) {
        deltaX += dx;
        deltaZ += dz;
    }

    /**
     * A field-wise copy with its own rotations and lists; attributes, flight, move context and
     * pending move are shared.
     */
    public Entity2 copy() {
        Entity2 copy;
        try {
            copy = (Entity2) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.rotations = rotations.clone();
        copy.hitboxes = hitboxes == null ? null : new ArrayList<>(hitboxes);
        copy.collisionBoxes = collisionBoxes == null ? null : new ArrayList<>(collisionBoxes);
        return copy;
    }

    /** Flight abilities: the flying speed applies only when {@code hasFlyingSpeed}. */
    public record Flight(boolean hasFlyingSpeed, float flyingSpeed) {
    }

    /** Whether the entity's rotation is its own. */
    public record RotationState(boolean isOwnRotation) {
    }

    /** A pending movement; each step returns the next pending move, or null when done. */
    public interface PendingMove {
        PendingMove step(EntityPosition delta, Predicate<EntityPosition> canMoveTo, ClientCallback callback);
    }
}
