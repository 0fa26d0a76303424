/*
 * Rebuilds a client-side player from a stored EntityExtraState, keeps it current by applying
 * incoming ClientEvent messages, and writes its live state back into that same object. The
 * constructor copies identity, synced data, attributes, pose, transform, ground state, health,
 * effects and equipment onto the entity, then keeps the state object so later calls change it in
 * place. handleUpdate routes each event by its type to helper sync classes, and saveToData
 * reverses the constructor's copying. Several protocol numbers and strings are resolved lazily
 * through BootstrapHost and cached per slot in Linkage, so a failed resolution is thrown again on
 * every later use.
 */
package epsilon.world.client;

import ac.epsilon.AttributeType;
import ac.epsilon.ClientEvent;
import ac.epsilon.EffectPayload;
import ac.epsilon.EntityExtraState;
import ac.epsilon.EntityMessage;
import ac.epsilon.EntityPosition;
import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.BootstrapHost;
import ac.epsilon.HandAction;
import ac.epsilon.AttributeUpdate;
import ac.epsilon.SleepUpdate;
import ac.epsilon.NoOpUpdate;
import ac.epsilon.EquipmentUpdate;
import ac.epsilon.VehicleUpdate;
import ac.epsilon.FlagsUpdate;
import ac.epsilon.HealthUpdate;
import ac.epsilon.ResetUpdate;
import ac.epsilon.PoseUpdate;
import ac.epsilon.EffectsUpdate;
import ac.epsilon.SwingUpdate;
import ac.epsilon.EntityUpdate;
import ac.epsilon.client.FieldHandles;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.mojang.authlib.GameProfile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side player entity whose state is restored from and saved to an
 * {@link EntityExtraState} and updated through {@link #handleUpdate}.
 */
final class PlayerEntity extends PlayerMovementRecorder {

    /**
     * Converts between snapshots and ItemStacks, supplies player infos and the callback, and
     * answers the collision checks used during recorded movement.
     */
    private final ChunkManager world;

    // Handle to a long field of LivingEntity, looked up by a resolved name.
    private static final java.lang.invoke.VarHandle longFieldHandle =
        FieldHandles.findVarHandle(LivingEntity.class, handleFieldName(), long.class);

    /**
     * The same object passed to the constructor, kept by reference, so saveToData and the update
     * cases write straight into caller-visible state. The null checks elsewhere cover calls that
     * run before the constructor assigns it.
     */
    private EntityExtraState playerData;

    /**
     * Order matters: synced data first, then explicit values that override it, and equipment last
     * because syncEquipment reads playerData.
     */
    PlayerEntity(ChunkManager world, EntityExtraState data) {
        super(world, new GameProfile(data.uuid, data.name));
        this.world = world;

        setId(data.entityId);

        // Stored data values are applied before pose, flags and health, so those explicit sets
        // below win over whatever the packed values held.
        EntityDataBridge.syncEntityData(this, data.dataValues);
        applyAttributes(data, data.scale);

        // Pose needs dimensions
        Pose pose = Pose.valueOf(data.poseName);
        EntityDataBridge.setEntityDataValue(this, DATA_POSE, pose);
        // Dimensions and bounding box are derived from the pose just set; setting them before the
        // pose would size the box for the wrong pose.
        EntityDataBridge.setDimensionsAndBox(this, getDimensions(pose));

        // Base movement speed from the stored attribute map
        double movementSpeed = data.attributeMap().getValue(AttributeType.MOVEMENT_SPEED);
        // The stored movement speed is written again here after applyAttributes, so the attribute
        // map's value is what remains as the base.
        AttributeInstance movement = EntityDataBridge.getOrCreateAttribute(getAttributes(), AttributeType.MOVEMENT_SPEED, movementSpeed);
        // getOrCreateAttribute may give null, in which case the base value is simply not set.
        if (movement != null) {
            movement.setBaseValue(movementSpeed);
        }

        // Set the transform
        EntityDataBridge.setPosition(this, toVec3(data.position));
        setPos(toVec3(data.position));
        // Previous position and rotation are restored separately from the current ones, so the
        // entity resumes with the same old/new pair it was saved with.
        setOldPosAndRot(toVec3(data.previousPosition), data.previousYaw, data.previousPitch);
        setYRot(data.yaw);
        setXRot(data.pitch);
        setYHeadRot(data.headYaw);
        yHeadRotO = data.previousHeadYaw;
        // The position codec base is restored from its own stored vector, not from the current
        // position.
        getPositionCodec().setBase(toVec3(data.positionBase));
        // The supporting block is stored as a packed long; null becomes an empty Optional,
        // matching how saveToData writes it.
        EntityDataBridge.setGroundState(this, data.onGround, data.wasOnGround, Optional.ofNullable(data.supportingBlockPos).map(BlockPos::of));
        noPhysics = data.noPhysics;
        firstTick = data.firstTick;

        // Set player data
        EntityDataBridge.setEntityDataValue(this, DATA_SHARED_FLAGS_ID, data.sharedFlags);
        EntityDataBridge.setHealth(this, data.health);
        EntityDataBridge.setSleepingPos(this, Optional.ofNullable(data.sleepingPos).map(BlockPos::of));
        // playerData is assigned only here; overridden methods that read it see null until this
        // point.
        this.playerData = data;
        // Effects and remaining extended state
        EffectSync.restoreEffects(this, data.effects);
        // Extended state is applied after playerData is set, and the long field is restored
        // through the VarHandle right after.
        EntityStateSync.applyExtraState(this, data);
        longFieldHandle.set(this, data.longFieldValue);

        // Must follow the playerData assignment, since syncEquipment reads equipment and item-use
        // data from it.
        syncEquipment();
    }

    /**
     * Applies the stored equipment snapshots and item-use state to this entity.
     */
    void syncEquipment() {
        // Slots absent from the stored map fall back to EquipmentSnapshot.EMPTY, so each slot in
        // SLOTS is overwritten and none keeps a stale item.
        for (EquipmentSlot slot : EquipmentSlotMapper.SLOTS) {
            EquipmentSnapshot data = playerData.equipment.getOrDefault(slot, EquipmentSnapshot.EMPTY);
            ItemStack item = world.toItemStack(data);
            setItemSlot(EquipmentSlotMapper.toMinecraftSlot(slot), item);
        }
        useItem = world.toItemStack(playerData.useItemData);
        useItemRemaining = playerData.useItemRemaining;
    }

    /**
     * While an item is in use, the stack now in the used hand replaces useItem only if isSameItem
     * matches it; otherwise use stops, for example when the hand switched to another item.
     */
    void tickUsingItem() {
        // Still using item
        if (isUsingItem()) {
            ItemStack itemStack = getItemInHand(getUsedItemHand());

            if (ItemStack.isSameItem(itemStack, useItem)) {
                this.useItem = itemStack;
                updateUsingItem(useItem);
            } else {
                stopUsingItem();
            }
        }
    }

    void wakeUpPlayer() {
        stopSleeping();
    }

    /**
     * Sleeping ends when LivingEntitySwings.canSwingAt rejects the given position.
     */
    void checkSleepPos(BlockPos pos) {
        if (!LivingEntitySwings.canSwingAt(this, pos)) {
            stopSleeping();
        }
    }

    /**
     * Returns null when there is no player data or no player info for the uuid.
     */
    public GameType gameMode() {
        if (playerData == null) return null;

        // Look up the player info lazily
        if (playerData.playerInfo == null) {
            // A successful lookup is cached on playerData; a missed one leaves the field null, so
            // the lookup is retried on the next call.
            playerData.playerInfo = world.context.world.playerInfos().get(playerData.uuid);
        }

        return playerData.playerInfo == null ? null : GameType.byId(playerData.playerInfo.gameMode().getId());
    }

    /**
     * Always reports true and applies no damage on this side.
     */
    public boolean hurtClient(DamageSource damageSource) {
        return true;
    }

    @Override
    public void refreshDimensions() {
        super.refreshDimensions();

        // Keeps the stored scale equal to the entity's current scale whenever dimensions are
        // refreshed, so a later save and restore sees the same value.
        if (playerData != null) playerData.scale = this.getScale();
    }

    @Override
    boolean canRecordMovement() {
        // Movement is recorded only once the stored state exists.
        return this.playerData != null;
    }

    @Override
    void applyRecordedMovement(Vec3 positionDelta) {
        // The delta is applied to playerData; each candidate position is accepted only if a
        // bounding box built at it passes world.noCollision.
        PositionSyncHandler.moveBy(playerData, positionDelta, (Predicate<Vec3>) v -> world.noCollision(this, makeBoundingBox(v)), world.getCallback());
    }

    /**
     * Applies one {@link ClientEvent} to this entity.
     */
    void handleUpdate(ClientEvent msg) {
        // Each event type is handled by one case; ResetUpdate and NoOpUpdate are accepted and do
        // nothing, and any type not listed throws IllegalArgumentException.
        switch (msg) {
            case EffectsUpdate effectsUpdate -> EffectSync.restoreEffects(this, effectsUpdate.effects());
            case ResetUpdate reset -> {
            }
            case NoOpUpdate noOp -> {
            }
            case HandAction handAction -> {
            // Action 0 fails a main-hand swing, the resolved off-hand value fails an off-hand
            // swing, the stop-sleep value leaves the bed, and any other value is ignored.
            if (handAction.action() == 0) {
                LivingEntitySwings.failSwing(this, InteractionHand.MAIN_HAND);
            } else if (handAction.action() == offHandAction()) {
                LivingEntitySwings.failSwing(this, InteractionHand.OFF_HAND);
            } else if (handAction.action() == stopSleepAction()) {
                stopSleepInBed(false, false);
            }
            }
            case EntityMessage entityMessage -> {
                // Messages carrying packed data go through applyDataUpdate as a whole; only
                // messages without it are handled as separate typed values.
                if (entityMessage.packedData() != null) {
                    EntityDataBridge.applyDataUpdate(this, entityMessage);
                } else {
                    for (EntityUpdate inner : entityMessage.values()) {
                        switch (inner) {
                            case FlagsUpdate flags -> {
                                // The raw flags are stored first, then each bit below
                                // sharedFlagCount is applied; for flags 0b101 with a count of 3,
                                // flags 0 and 2 become true and flag 1 false. Higher bits are not
                                // applied to the entity.
                                this.playerData.sharedFlags = flags.flags();
                                for (int i = 0; i < sharedFlagCount(); i++) {
                                    setSharedFlag(i, (flags.flags() & (1 << i)) != 0);
                                }
                            }
                            // The pose name is turned into a Pose and written through the synced
                            // data under the resolved pose id.
                            case PoseUpdate pose -> this.getEntityData().assignValues(List.of(
                                new SynchedEntityData.DataValue<>(poseDataId(),
                                    EntityDataSerializers.POSE, Pose.valueOf(pose.pose()))));
                            case HealthUpdate healthMsg -> {
                                float health = healthMsg.health();
                                this.getEntityData().assignValues(List.of(
                                new SynchedEntityData.DataValue<>(healthDataId(),
                                    EntityDataSerializers.FLOAT, health)));
                            }
                            // A null position becomes an empty Optional, which clears the sleeping
                            // position.
                            case SleepUpdate sleepMsg -> {
                                Optional<BlockPos> sleepingPos = Optional.ofNullable(sleepMsg.pos())
                                    .map(BlockPos::of);
                                this.getEntityData().assignValues(List.of(
                                new SynchedEntityData.DataValue<>(sleepingPosDataId(),
                                    EntityDataSerializers.OPTIONAL_BLOCK_POS, sleepingPos)));
                            }
                        }
                    }
                }
            }
            case AttributeUpdate attributeUpdate -> {
                // update returns the set of attribute types whose value changed.
                Set<AttributeType> changed = this.playerData.attributeMap()
                        .update(attributeUpdate.changes(), world.getCallback());
                double movementSpeed = this.playerData.attributeMap().getValue(AttributeType.MOVEMENT_SPEED);
                // Every attribute in the map, changed or not, is pushed onto the entity again as
                // its base value.
                this.playerData.attributeMap().values().forEach((key, value) -> {
                    double modified = key == AttributeType.MOVEMENT_SPEED ? movementSpeed : value;
                    AttributeInstance inst = EntityDataBridge.getOrCreateAttribute(getAttributes(), key, modified);
                    if (inst != null) {
                        inst.setBaseValue(modified);
                    }
                });
                // Mark the speed attributes that changed
                this.playerData.movementSpeedDirty |= changed.contains(AttributeType.MOVEMENT_SPEED);
                // The |= means an update with no speed change never clears a dirty flag that is
                // already set.
                this.playerData.flyingSpeedDirty |= changed.contains(AttributeType.FLYING_SPEED);
            }
            // Only slots present in the update are touched; other slots keep their current items.
            case EquipmentUpdate equipmentUpdate -> equipmentUpdate.equipment().forEach((slot, item) ->
                setItemSlot(EquipmentSlotMapper.toMinecraftSlot(slot), world.toItemStack(item)));
            case EffectPayload effect -> EffectSync.applyEffect(this, effect);
            case VehicleUpdate vehicleUpdate -> VehicleSyncHandler.applyEntityPosition(world, this, vehicleUpdate.state());
            case SwingUpdate swingUpdate -> LivingEntitySwings.swing(this,
                InteractionHand.valueOf(swingUpdate.hand()),
                swingUpdate.animationName(), swingUpdate.duration());
        // The message is resolved through the cached linkage; if that resolution failed, its error
        // is thrown instead of this exception.
        default -> throw new IllegalArgumentException(unsupportedEventMessage());
        }
    }

    /**
     * Mirrors the constructor, so a later restore from playerData rebuilds the same entity state.
     */
    void saveToData() {
        // Player data
        playerData.dataValues = EntityDataBridge.packAllData(this, playerData.dataValues);
        playerData.sharedFlags = this.getEntityData().get(DATA_SHARED_FLAGS_ID);
        playerData.usingItem = this.isUsingItem();
        playerData.useItemData = world.fromItemStack(useItem);
        playerData.useItemRemaining = useItemRemaining;
        // Effects and remaining extended state
        playerData.effects = EffectSync.snapshotEffects(this);
        EntityStateSync.captureExtraState(this, playerData);
        // Reads the same long field the constructor restored, through the same VarHandle.
        playerData.longFieldValue = (long) longFieldHandle.get(this);

        // Entity data
        playerData.position = toPosition(position());
        playerData.previousPosition = toPosition(oldPosition());
        playerData.positionBase = toPosition(getPositionCodec().getBase());
        playerData.yaw = getYRot();
        playerData.pitch = getXRot();
        playerData.previousYaw = yRotO;
        playerData.previousPitch = xRotO;
        playerData.headYaw = getYHeadRot();
        playerData.previousHeadYaw = yHeadRotO;
        playerData.poseName = getPose().name();
        playerData.health = getHealth();
        // An empty sleeping position is stored as null, which the constructor's
        // Optional.ofNullable turns back into empty.
        playerData.sleepingPos = getSleepingPos().map(BlockPos::asLong).orElse(null);
        playerData.onGround = onGround();
        playerData.wasOnGround = EntityDataBridge.getWasOnGround(this);
        playerData.supportingBlockPos = this.mainSupportingBlockPos.map(BlockPos::asLong).orElse(null);
        playerData.noPhysics = noPhysics;
        playerData.firstTick = firstTick;

        // Equipment
        for (EquipmentSlot slot : EquipmentSlotMapper.SLOTS) {
            ItemStack item = getItemBySlot(EquipmentSlotMapper.toMinecraftSlot(slot));
            // Empty stacks are removed rather than stored, so the constructor's getOrDefault later
            // restores them as EMPTY.
            if (item.isEmpty()) {
                playerData.equipment.remove(slot);
            } else {
                playerData.equipment.put(slot, world.fromItemStack(item));
            }
        }
    }

    /** Converts a stored {@link EntityPosition} to a Minecraft vector. */
    static Vec3 toVec3(EntityPosition entityPosition) {
        return new Vec3(entityPosition.x(), entityPosition.y(), entityPosition.z());
    }

    /** Converts a Minecraft vector to a stored {@link EntityPosition}. */
    static EntityPosition toPosition(Vec3 vec3) {
        return new EntityPosition(vec3.x, vec3.y, vec3.z);
    }

    /**
     * Writes each stored attribute onto the entity as its base value, using the second argument in
     * place of the movement-speed entry; the constructor passes the stored scale there and then
     * sets movement speed again.
     */
    private void applyAttributes(EntityExtraState data, double movementSpeed) {
        data.attributeMap().values().forEach((key, value) -> {
            double modified = key == AttributeType.MOVEMENT_SPEED ? movementSpeed : value;
            AttributeInstance inst = EntityDataBridge.getOrCreateAttribute(getAttributes(), key, modified);
            if (inst != null) {
                inst.setBaseValue(modified);
            }
        });
    }

    // Constants below are resolved once through BootstrapHost's bootstrap methods and cached.

    private static String handleFieldName() {
        // Uses cache cell 0: the first call resolves the value through the string bootstrap and
        // stores either the result or the LinkageError raised.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -454825956), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // get throws the cached error if resolution failed, so every call fails the same way.
        return (String) linked.get();
    }

    /**
     * Uses cell 1 to cache the bootstrap handle found on BootstrapHost; a reflective failure is
     * turned into the matching LinkageError by failure before it is cached.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        // Lookup, name, target type, a string argument and an int, returning a String.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same caching as stringBootstrap, in cell 3, for the numeric bootstrap.
     */
    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BootstrapHost.class, "", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        // Takes a long argument instead of a string and returns Object, which constant then
        // converts to the requested type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 7; asks for int.class, so constant unboxes the bootstrap's result through an int
     * identity handle before it is cached.
     */
    private static int sharedFlagCount() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7854652408863757481L,
                        681964054), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern in cell 8; the result is the data id used for pose updates in handleUpdate.
     */
    private static int poseDataId() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 7058683655053602206L,
                        793865547), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern in cell 9; the result is the data id used for health updates.
     */
    private static int healthDataId() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 5082172260524705880L,
                        1381320081), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern in cell 10; the result is the data id used for sleeping-position updates.
     */
    private static int sleepingPosDataId() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4618197498808309958L,
                        912094781), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern in cell 11; compared with HandAction values to select an off-hand swing
     * failure.
     */
    private static int offHandAction() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 7421609877217537197L,
                        -1886657308), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern in cell 12; compared with HandAction values to leave the bed.
     */
    private static int stopSleepAction() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8474771352916146421L,
                        1150195723), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same string pattern in cell 13; its result is the message of the exception thrown for
     * unhandled events.
     */
    private static String unsupportedEventMessage() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -498827847), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    /** Cached result of one linkage: either the resolved value or the error it failed with. */
    private static final class Linkage {
        /**
         * One slot per cached constant, indexed by the getters above; a null slot means not yet
         * resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is read back afterwards, so
         * threads racing on the same slot all get the first stored result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on each read instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, invokes
         * it with the arguments, then passes the result through an identity handle of the type in
         * arguments[2]. Errors pass through unchanged and other throwables become
         * BootstrapMethodError, a LinkageError that the getters cache.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause if there is one; otherwise picks the matching error, for
         * example NoSuchMethodException becomes NoSuchMethodError, with
         * IncompatibleClassChangeError for other types.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's cause when present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
