// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements EntityAccess {
    private Entity vehicle;
    private java.util.List<Entity> passengers = java.util.List.of();
    private InterpolationHandler interpolation;

    /** Stand-in: the replica's entities are driven by the server, never by this client. */
    public boolean isLocalInstanceAuthoritative() {
        return false;
    }

    /** Stand-in: no interpolation is modelled, so it is never active. */
    public boolean isInterpolating() {
        return false;
    }

    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    /** Places the entity at pos with the given rotation, old position and rotation included. */
    public void snapTo(Vec3 pos, float yRot, float xRot) {
        setPos(pos);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot(pos, yRot, xRot);
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(new Vec3(x, y, z), yRot, xRot);
    }

    /** Stand-in: no interpolation is modelled, so the entity moves at once. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        setPos(pos);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Stand-in: moves at once to the path's last point; the rotation is applied when flagged. */
    public void moveOrInterpolateTo(PositionPath path, float yRot, float xRot, boolean hasRotation) {
        setPos(path.steps().getLast().position());
        if (hasRotation) {
            setYRot(yRot);
            setXRot(xRot);
        }
    }

    public void moveOrInterpolateTo(float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
    }

    /** The position the client shows; here the position. */
    public Vec3 getClientPosition() {
        return position();
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) {
        setOnGround(onGround);
    }

    public void lerpMotion(Vec3 motion) {
        setDeltaMovement(motion);
    }

    public void handleEntityEvent(byte event) {
    }

    /** The old position and rotation become the current ones. */
    public void setOldPosAndRot() {
        setOldPosAndRot(position(), getYRot(), getXRot());
    }

    public java.util.List<Entity> getPassengers() {
        return passengers;
    }

    /** The lowest vehicle under this entity, or the entity itself. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /** Whether passenger rides this entity directly or on another passenger. */
    public boolean hasIndirectPassenger(Entity passenger) {
        for (Entity p : passengers) {
            if (p == passenger || p.hasIndirectPassenger(passenger)) {
                return true;
            }
        }
        return false;
    }

    /** Stand-in: no seat offsets are modelled; a rider sits at the vehicle's position. */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position();
    }

    /** Stand-in: no attachment points are modelled. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    /** Places a passenger at its riding position minus its attachment point. */
    public void positionRider(Entity passenger) {
        if (passengers.contains(passenger)) {
            Vec3 riding = getPassengerRidingPosition(passenger);
            passenger.setPos(riding.subtract(passenger.getVehicleAttachmentPoint(this)));
        }
    }

    /** Stand-in: the host's per-tick entity update is not rebuilt. */
    public void commonTick() {
    }

    /** Stand-in: not modelled, so null. */
    public MoveSimulationType getMoveSimulationType() {
        return null;
    }

    protected void setSharedFlag(int flag, boolean set) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    /** Stand-in: dimensions are not recomputed here. */
    public void refreshDimensions() {
    }
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0, EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(1, EntityDataSerializers.POSE);
    protected int boardingCooldown;
    protected boolean firstTick = true;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private final SynchedEntityData entityData = new SynchedEntityData(new SynchedEntityData.DataItem<?>[] {
            new SynchedEntityData.DataItem<>(DATA_SHARED_FLAGS_ID, (byte) 0),
            new SynchedEntityData.DataItem<>(DATA_POSE, Pose.STANDING)});

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    /** The previous-tick position. */
    public Vec3 oldPosition() {
        return new Vec3(xo, yo, zo);
    }

    /** Sets the position, keeping the old vector when the coordinates compare equal. */
    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
        }
    }

    /** The box the fluid checks use; here the bounding box. */
    public AABB getFluidInteractionBox() {
        return getBoundingBox();
    }

    /** Takes id, UUID, position, rotation and movement from the spawn packet. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.id());
        setUUID(packet.uuid());
        Vec3 pos = new Vec3(packet.x(), packet.y(), packet.z());
        setPos(pos);
        setOldPosAndRot(pos, packet.yRot(), packet.xRot());
        setYRot(packet.yRot());
        setXRot(packet.xRot());
        setDeltaMovement(packet.movement());
    }

    public PortalProcessor portalProcess;
    protected boolean wasUnderwater;
    private boolean noGravity;
    private RemovalReason removalReason;
    private EntityDimensions dimensions;

    public double getX() {
        return position().x;
    }

    public double getY() {
        return position().y;
    }

    public double getZ() {
        return position().z;
    }

    public void setPos(double x, double y, double z) {
        setPos(new Vec3(x, y, z));
    }

    public void setRemoved(RemovalReason reason) {
        this.removalReason = reason;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public float getYRot(float partialTick) {
        return getYRot();
    }

    public float getXRot(float partialTick) {
        return getXRot();
    }

    public float getViewYRot(float partialTick) {
        return getYRot(partialTick);
    }

    public float getViewXRot(float partialTick) {
        return getXRot(partialTick);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setOldRot() {
        yRotO = getYRot();
        xRotO = getXRot();
    }

    protected boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public void onAboveBubbleColumn(boolean dragDown, BlockPos pos) {
    }

    public void onInsideBubbleColumn(boolean dragDown) {
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return false;
    }

    public double getFluidHeight(TagKey<Fluid> fluid) {
        return 0.0;
    }

    /** Stand-in: the host's movement is not rebuilt. */
    public void move(MoverType type, Vec3 movement) {
    }

    protected void applyEffectsFromBlocks() {
    }

    public boolean canBePickedFromInside() {
        return false;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return dimensions;
    }
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;
    public boolean blocksBuilding;
    public double fallDistance;
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
    private final RandomSource random = RandomSource.create();
    private final VecDeltaCodec packetPositionCodec = new VecDeltaCodec();
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private int remainingFireTicks;

    public RandomSource getRandom() {
        return random;
    }

    public VecDeltaCodec getPositionCodec() {
        return packetPositionCodec;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int remainingFireTicks) {
        this.remainingFireTicks = remainingFireTicks;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    /** Sets the previous-tick position (xo/xOld and the rest) and the previous rotation. */
    public void setOldPosAndRot(Vec3 pos, float yRot, float xRot) {
        xo = xOld = pos.x;
        yo = yOld = pos.y;
        zo = zOld = pos.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Moves the entity and its box to pos. */
    public void setPos(Vec3 pos) {
        this.position = pos;
        this.bb = makeBoundingBox(pos);
    }

    /** Stand-in: passengers are not modelled here. */
    public boolean hasPassenger(Entity entity) {
        return false;
    }

    private final EntityType<?> type;
    private Level level;
    private int id;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float width;
    private float height;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    /** The box of this entity's current width and height standing at pos. */
    public AABB makeBoundingBox(Vec3 pos) {
        double half = width / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + height, pos.z + half);
    }

    public void setLevelCallback(EntityInLevelCallback levelCallback) {
        this.levelCallback = levelCallback;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
