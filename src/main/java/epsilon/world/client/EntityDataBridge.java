/*
 * Reads and writes client-side entity state through VarHandles and MethodHandles resolved once in
 * the static initialiser: ground flags, position, vehicle links, dimensions, synced data items,
 * attribute instances and a deque of pending hitbox entries. Synced data moves both ways. packData
 * encodes every data item into a PackedData payload with the entity-data packet codec.
 * assignPacketData and applyDataValues decode such a payload, cache the decoded list on the packet
 * per RegistryAccess, and write copies into an entity. The names and numbers used to find members
 * come from resolver methods that each call a bootstrap handle once and keep the result, or the
 * failure, in a LinkageCell slot. Static fields depend on their declaration order.
 */
package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.AttributeType;
import ac.epsilon.BootstrapHost;
import ac.epsilon.EntityMessage;
import ac.epsilon.EntityUpdate;
import ac.epsilon.FlagsUpdate;
import ac.epsilon.Hitbox;
import ac.epsilon.PackedData;
import ac.epsilon.PoseUpdate;
import ac.epsilon.client.FieldHandles;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.Unpooled;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.phys.Vec3;

/**
 * Every member is static and all handle lookups run eagerly during class initialisation, so a
 * failed lookup there makes the class unusable for the rest of the run.
 */
final class EntityDataBridge {
    /**
     * Each VarHandle is bound to one instance field of the stated owner class with the exact field
     * type given; get and set calls below must pass an instance of that owner.
     */
    private static final VarHandle onGround = FieldHandles.findVarHandle(Entity.class, onGroundName(), Boolean.TYPE);
    private static final VarHandle wasOnGround = FieldHandles.findVarHandle(Entity.class, wasOnGroundName(), Boolean.TYPE);
    private static final VarHandle dimensions = FieldHandles.findVarHandle(Entity.class, dimensionsName(), EntityDimensions.class);
    private static final VarHandle eyeHeight = FieldHandles.findVarHandle(Entity.class, eyeHeightName(), Float.TYPE);
    private static final VarHandle vehicle = FieldHandles.findVarHandle(Entity.class, vehicleName(), Entity.class);
    private static final VarHandle passengers = FieldHandles.findVarHandle(Entity.class, passengersName(), ImmutableList.class);
    private static final VarHandle portalCooldown = FieldHandles.findVarHandle(Entity.class, portalCooldownName(), Integer.TYPE);
    /**
     * Written only by setPositionTracked, and only when setPosRaw kept the old vector object.
     */
    private static final VarHandle position = FieldHandles.findVarHandle(Entity.class, positionName(), Vec3.class);
    /**
     * The backing array of a SynchedEntityData, indexed by accessor id; most data methods below
     * read and write it directly instead of going through the public API.
     */
    private static final VarHandle dataItems = FieldHandles.findVarHandle(SynchedEntityData.class, dataItemsName(), SynchedEntityData.DataItem[].class);
    /**
     * The whole-object dirty flag; raised after values are assigned so that packDirtyData repacks
     * instead of returning the existing payload.
     */
    private static final VarHandle dirty = FieldHandles.findVarHandle(SynchedEntityData.class, dirtyName(), Boolean.TYPE);
    /**
     * Holds the instances an AttributeMap already has, keyed by attribute holder; read in
     * getOrCreateAttribute.
     */
    private static final VarHandle attributes = FieldHandles.findVarHandle(AttributeMap.class, attributesName(), Map.class);
    /**
     * A deque whose elements are instances of targetClass; setPendingEntries fills it and
     * snapshotPending reads it back.
     */
    private static final VarHandle pendingCalls =
            FieldHandles.findVarHandle(Entity.class, pendingCallsName(), ArrayDeque.class);
    /**
     * Must be declared before the static block and the three getter handles, which all look up
     * members on it while the class initialises.
     */
    private static final Class<?> targetClass =
            FieldHandles.findNestedClass(Entity.class, targetClassName());
    /**
     * Constructor of targetClass taking two Vec3 values and an Optional; invoked by
     * setPendingEntries.
     */
    private static final MethodHandle stateFactory;

    static {
        // The array length and the position of the Optional parameter both come from resolved
        // numbers. Slots 0 and 1 are the origin and target vectors, matching the argument order
        // that setPendingEntries passes to stateFactory.invoke.
        final Class<?>[] parameterTypes = new Class<?>[stateParameterCount()];
        parameterTypes[0] = Vec3.class;
        parameterTypes[1] = Vec3.class;
        parameterTypes[stateOptionalIndex()] = Optional.class;
        stateFactory = FieldHandles.findConstructor(targetClass, parameterTypes);
    }

    /**
     * Each getter takes no arguments and is called on a targetClass instance; snapshotPending
     * calls all three on every deque element.
     */
    private static final MethodHandle originGetter = FieldHandles.findMethodHandle(targetClass, originGetterName(), Vec3.class, new Class<?>[0]);
    private static final MethodHandle targetGetter = FieldHandles.findMethodHandle(targetClass, targetGetterName(), Vec3.class, new Class<?>[0]);
    private static final MethodHandle extraGetter = FieldHandles.findMethodHandle(targetClass, extraGetterName(), Optional.class, new Class<?>[0]);

    /**
     * Accessors read from static fields; only their id and serializer are used here.
     */
    private static final EntityDataAccessor<?> healthAccessor =
            (EntityDataAccessor<?>) FieldHandles.staticFieldValue(LivingEntity.class, healthAccessorName());
    private static final EntityDataAccessor<Byte> flagsAccessor =
            (EntityDataAccessor<Byte>) FieldHandles.staticFieldValue(Entity.class, flagsAccessorName());
    private static final EntityDataAccessor<Pose> poseAccessor =
            (EntityDataAccessor<Pose>) FieldHandles.staticFieldValue(Entity.class, poseAccessorName());
    private static final EntityDataAccessor<?> sleepingPosAccessor =
            (EntityDataAccessor<?>) FieldHandles.staticFieldValue(LivingEntity.class, sleepingPosAccessorName());
    /**
     * Must be initialised before attributesByType, because buildAttributeHolders reads it through
     * holderByName; with the declarations swapped the map would still be null and class
     * initialisation would fail.
     */
    private static final Map<String, Holder<Attribute>> attributesByName = BuiltInRegistries.ATTRIBUTE.listElements()
            .collect(Collectors.toUnmodifiableMap(Holder.Reference::getRegisteredName, Function.identity()));
    private static final EnumMap<AttributeType, Holder<Attribute>> attributesByType = buildAttributeHolders();
    /**
     * For each entity class, the ids of data items whose serializer is
     * OPTIONAL_LIVING_ENTITY_REFERENCE; filled lazily by convertReferences and safe to share
     * between threads.
     */
    private static final Map<Class<?>, int[]> fieldIndexCache = new ConcurrentHashMap<>();

    /**
     * No instances; every member is static.
     */
    private EntityDataBridge() {
    }

    /**
     * Returns the instance for type, or null in two cases: the type has no registered holder, or
     * no instance is stored yet and the map's base value already equals defaultValue. Example: a
     * base value of 0.1 with defaultValue 0.1 gives null, while defaultValue 0.2 falls through to
     * getInstance.
     */
    static AttributeInstance getOrCreateAttribute(
            AttributeMap attributeMap, AttributeType type, double defaultValue) {
        final Holder<Attribute> attribute = holderOf(type);
        if (attribute == null) {
            return null;
        }
        // Reads the stored instances straight from the map's backing table, so an instance that is
        // already present is returned without calling getInstance.
        final AttributeInstance existing =
                ((Map<Holder<Attribute>, AttributeInstance>) attributes.get(attributeMap)).get(attribute);
        if (existing != null) {
            return existing;
        }
        // Reached only when no instance is stored. If the map still reports the attribute and its
        // base value matches defaultValue, null is returned and no instance is requested.
        if (attributeMap.hasAttribute(attribute)
                && defaultValue == attributeMap.getBaseValue(attribute)) {
            return null;
        }
        return attributeMap.getInstance(attribute);
    }

    /**
     * Maps each AttributeType to its holder by registered name; types whose name is missing from
     * the registry are left out, so holderOf returns null for them.
     */
    private static EnumMap<AttributeType, Holder<Attribute>> buildAttributeHolders() {
        final EnumMap<AttributeType, Holder<Attribute>> result = new EnumMap<>(AttributeType.class);
        for (AttributeType attributeType : AttributeType.values()) {
            final Holder<Attribute> holder = holderByName(attributeType.registeredName());
            if (holder != null) {
                result.put(attributeType, holder);
            }
        }
        return result;
    }

    /**
     * Exact registered-name lookup; an unknown name gives null.
     */
    static Holder<Attribute> holderByName(String name) {
        return attributesByName.get(name);
    }

    /**
     * Null for any type whose name was not found in the registry when the class initialised.
     */
    static Holder<Attribute> holderOf(AttributeType type) {
        return attributesByType.get(type);
    }

    /**
     * Writes both ground flags through VarHandles and the supporting block field directly; no
     * other entity state changes.
     */
    static void setGroundState(Entity entity, boolean onGround, boolean wasOnGround, Optional<BlockPos> support) {
        EntityDataBridge.onGround.set(entity, onGround);
        EntityDataBridge.wasOnGround.set(entity, wasOnGround);
        entity.mainSupportingBlockPos = support;
    }

    /**
     * Reads the stored flag as it is, with no recomputation.
     */
    static boolean getWasOnGround(Entity entity) {
        return (boolean) wasOnGround.get(entity);
    }

    /**
     * Returns the raw field value, with no tick logic applied.
     */
    static int getPortalCooldown(Entity entity) {
        return (int) portalCooldown.get(entity);
    }

    /**
     * Any int is stored unchanged, including negatives.
     */
    static void setPortalCooldown(Entity entity, int value) {
        portalCooldown.set(entity, value);
    }

    /**
     * Delegates so that the signed-zero handling also covers Vec3 input.
     */
    static void setPosition(Entity entity, Vec3 position) {
        setPositionTracked(entity, position.x, position.y, position.z);
    }

    /**
     * Afterwards position() holds a vector with exactly the bits requested, even when they differ
     * from the old ones only in the sign of a zero.
     */
    static void setPositionTracked(Entity entity, double newX, double newY, double newZ) {
        final Vec3 current = entity.position();
        entity.setPosRaw(newX, newY, newZ);
        // setPosRaw keeps the old vector when the coordinates compare equal (e.g. 0.0 and -0.0),
        // so store the exact values directly when the bits differ.
        if (entity.position() == current
                && (Double.doubleToRawLongBits(current.x) != Double.doubleToRawLongBits(newX)
                || Double.doubleToRawLongBits(current.y) != Double.doubleToRawLongBits(newY)
                || Double.doubleToRawLongBits(current.z) != Double.doubleToRawLongBits(newZ))) {
            // Only the position field is replaced, directly through the VarHandle.
            position.set(entity, new Vec3(newX, newY, newZ));
        }
    }

    /**
     * Writes only this entity's two fields. The list is copied into an ImmutableList, so later
     * changes to newPassengers do not reach the entity, and a null element throws
     * NullPointerException.
     */
    static void setVehicleAndPassengers(Entity entity, Entity newVehicle, List<Entity> newPassengers) {
        vehicle.set(entity, newVehicle);
        passengers.set(entity, ImmutableList.copyOf(newPassengers));
    }

    /**
     * The order matters: the dimensions are stored first, then the box is built from them around
     * the current position.
     */
    static void setDimensionsAndBox(Entity entity, EntityDimensions newDimensions) {
        setDimensions(entity, newDimensions);
        entity.setBoundingBox(newDimensions.makeBoundingBox(entity.position()));
    }

    /**
     * Returns the stored dimensions object without recomputing it from the pose.
     */
    static EntityDimensions getDimensions(Entity entity) {
        return (EntityDimensions) dimensions.get(entity);
    }

    /**
     * Keeps eyeHeight in step with the new dimensions; the bounding box is left as it was, unlike
     * in setDimensionsAndBox.
     */
    static void setDimensions(Entity entity, EntityDimensions newDimensions) {
        EntityDataBridge.dimensions.set(entity, newDimensions);
        eyeHeight.set(entity, newDimensions.eyeHeight());
    }

    /**
     * The float is boxed to Float, which the health data item must hold.
     */
    static void setHealth(Entity entity, float value) {
        setEntityDataValue(entity, healthAccessor, value);
    }

    /**
     * The Optional is stored as given, so it must hold the position type the sleeping-position
     * item expects.
     */
    static void setSleepingPos(Entity entity, Optional<?> value) {
        setEntityDataValue(entity, sleepingPosAccessor, value);
    }

    /**
     * Sets the value on the data item at accessor.id(); unlike assignPacketData, this raises no
     * dirty flag itself. A value of the wrong type is not rejected here, because of the unchecked
     * cast.
     */
    static void setEntityDataValue(Entity entity, EntityDataAccessor<?> accessor, Object value) {
        final SynchedEntityData.DataItem<?>[] items =
                (SynchedEntityData.DataItem<?>[]) dataItems.get(entity.getEntityData());
        ((SynchedEntityData.DataItem<Object>) items[accessor.id()]).setValue(value);
    }

    /**
     * The entity's level must be a ChunkManager or the cast throws ClassCastException; its
     * callback receives the decoded entry count.
     */
    static void setDataFromPacket(Entity entity, PackedData packet) {
        assignPacketData(entity.getEntityData(), entity.registryAccess(), packet, ((ChunkManager) entity.level()).getCallback());
    }

    /**
     * A packed payload takes precedence. Only when packedData is null are the individual updates
     * applied, in list order. Update kinds other than flags and pose are ignored.
     */
    static void applyDataUpdate(Entity entity, EntityMessage update) {
        if (update.packedData() != null) {
            setDataFromPacket(entity, update.packedData());
        } else {
            for (EntityUpdate value : update.values()) {
                switch (value) {
                    case FlagsUpdate flagsUpdate -> {
                        final SynchedEntityData entityData = entity.getEntityData();
                        // Goes through assignValues with a one-element list, then raises the dirty
                        // flag so the change is picked up by the next pack.
                        entityData.assignValues(List.of(new SynchedEntityData.DataValue<>(
                                flagsAccessor.id(), flagsAccessor.serializer(), flagsUpdate.flags())));
                        dirty.set(entityData, true);
                    }
                    // Pose.valueOf needs the exact enum constant name; an unknown name throws
                    // IllegalArgumentException before anything is assigned.
                    case PoseUpdate poseUpdate -> {
                        final SynchedEntityData entityData = entity.getEntityData();
                        entityData.assignValues(List.of(new SynchedEntityData.DataValue<>(
                                poseAccessor.id(), poseAccessor.serializer(), Pose.valueOf(poseUpdate.pose()))));
                        dirty.set(entityData, true);
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Decodes the packet or reuses its cache, copies every value, hands the copies to
     * assignValues, then marks the data dirty.
     */
    static void assignPacketData(
            SynchedEntityData data, RegistryAccess registryAccess, PackedData packet, ClientCallback callback) {
        final List<SynchedEntityData.DataValue<?>> entries;
        // The cache is keyed by RegistryAccess identity. A payload decoded against one registry
        // access is decoded again for another, and the cached list is replaced.
        if (!(packet.cachedContent() instanceof RegistryEntries cached) || cached.registryAccess() != registryAccess) {
            final List<SynchedEntityData.DataValue<?>> decoded =
                    unpackData(registryAccess, packet, callback);
            packet.setCachedContent(new RegistryEntries(registryAccess, decoded));
            entries = decoded;
        } else {
            entries = cached.values();
        }
        // The copies keep the entity from sharing value objects with the list cached on the
        // packet, which later calls reuse.
        final List<SynchedEntityData.DataValue<?>> copies = new ArrayList<>(entries.size());
        for (SynchedEntityData.DataValue<?> dataValue : entries) {
            copies.add(new SynchedEntityData.DataValue<>(dataValue.id(), ((SynchedEntityData.DataValue<Object>) dataValue).serializer(), copyValue(dataValue)));
        }
        data.assignValues(copies);
        // Raised after assignValues so that the next packDirtyData repacks this entity instead of
        // returning the existing payload.
        dirty.set(data, true);
    }

    /**
     * Applies the values item by item, then calls packDirty only to clear the dirty markers and
     * discards its result; nothing happens when packet is null.
     */
    static void syncEntityData(Entity entity, PackedData packet) {
        applyDataValues(entity.getEntityData(), entity.registryAccess(), packet, ((ChunkManager) entity.level()).getCallback());
        if (packet != null) {
            entity.getEntityData().packDirty();
        }
    }

    /**
     * Unlike assignPacketData, this writes each value straight into its data item instead of
     * calling assignValues, and raises no dirty flag.
     */
    static void applyDataValues(
            SynchedEntityData data, RegistryAccess registryAccess, PackedData packet, ClientCallback callback) {
        if (packet == null) {
            return;
        }
        final SynchedEntityData.DataItem<?>[] items =
                (SynchedEntityData.DataItem<?>[]) dataItems.get(data);
        final List<SynchedEntityData.DataValue<?>> entries;
        if (!(packet.cachedContent() instanceof RegistryEntries cached) || cached.registryAccess() != registryAccess) {
            final List<SynchedEntityData.DataValue<?>> decoded =
                    unpackData(registryAccess, packet, callback);
            packet.setCachedContent(new RegistryEntries(registryAccess, decoded));
            entries = decoded;
        } else {
            entries = cached.values();
        }
        for (SynchedEntityData.DataValue<?> dataValue : entries) {
            // Each value is placed by its id. An id beyond the item array throws
            // ArrayIndexOutOfBoundsException, and a serializer mismatch throws in applyValue; in
            // both cases the earlier items stay written.
            applyValue((SynchedEntityData.DataItem<Object>) items[dataValue.id()], dataValue);
        }
    }

    /**
     * Checks that the incoming serializer equals the item's own, then stores a copy made the same
     * way as in copyValue.
     */
    private static void applyValue(
            SynchedEntityData.DataItem<Object> item,
            SynchedEntityData.DataValue<?> dataValue) {
        if (!item.getAccessor().serializer().equals(dataValue.serializer())) {
            throw new IllegalArgumentException(serializerMismatchMessage());
        }
        final Object value;
        // Living-entity references are rebuilt from their UUID alone, so no resolved entity from
        // the decoded value is carried into the item; every other type is copied by its
        // serializer.
        if (dataValue.serializer() == EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE) {
            value = ((Optional<EntityReference<LivingEntity>>) dataValue.value())
                    .map(r -> EntityReference.of(r.getUUID()));
        } else {
            value = ((SynchedEntityData.DataValue<Object>) dataValue).serializer().copy(dataValue.value());
        }
        item.setValue(value);
    }

    /**
     * Uses the same copy rule as applyValue and returns the copy, which assignPacketData wraps in
     * a new DataValue.
     */
    private static Object copyValue(SynchedEntityData.DataValue<?> dataValue) {
        if (dataValue.serializer() == EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE) {
            return ((Optional<EntityReference<LivingEntity>>) dataValue.value())
                    .map(r -> EntityReference.of(r.getUUID()));
        }
        return ((SynchedEntityData.DataValue<Object>) dataValue).serializer().copy(dataValue.value());
    }

    // Replaces every living-entity reference with a fresh one built from its UUID.
    static void convertReferences(Entity entity) {
        // The ids are taken from the first entity seen of each class and reused for every later
        // entity of that class, so all entities of one class must share the same data layout.
        final SynchedEntityData.DataItem<?>[] items =
                (SynchedEntityData.DataItem<?>[]) dataItems.get(entity.getEntityData());
        final int[] indices = fieldIndexCache.computeIfAbsent(entity.getClass(),
                clazz -> Arrays.stream(items)
                        .filter(item -> item.getAccessor().serializer()
                                == EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE)
                        .mapToInt(item -> item.getAccessor().id()).toArray());
        for (int index : indices) {
            final SynchedEntityData.DataItem<Optional<EntityReference<LivingEntity>>> castedItem =
                    (SynchedEntityData.DataItem<Optional<EntityReference<LivingEntity>>>) items[index];
            // An empty optional stays empty; a present one gets a new reference holding only the
            // UUID.
            castedItem.setValue(castedItem.getValue().map(r -> EntityReference.of(r.getUUID())));
        }
    }

    /**
     * Returns existing unchanged when it is non-null and nothing is dirty; with no existing
     * payload it always packs. Packing runs before packDirty, which then clears the dirty markers.
     */
    static PackedData packDirtyData(Entity entity, PackedData existing) {
        final SynchedEntityData data = entity.getEntityData();
        if (existing != null && !data.isDirty()) {
            return existing;
        }
        final PackedData packed = packAllData(entity, existing);
        data.packDirty();
        return packed;
    }

    /**
     * Packs every item, dirty or not, using the entity's id and registry access.
     */
    static PackedData packAllData(Entity entity, PackedData existing) {
        return packData(entity.getEntityData(), entity.registryAccess(), entity.getId(), existing);
    }

    /**
     * Encodes every data item in array order, not only the dirty ones, as a set-entity-data packet
     * body, and returns those bytes.
     */
    static PackedData packData(
            SynchedEntityData data, RegistryAccess registryAccess, int entityId, PackedData existing) {
        final SynchedEntityData.DataItem<?>[] items =
                (SynchedEntityData.DataItem<?>[]) dataItems.get(data);
        final List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(items.length);
        for (SynchedEntityData.DataItem<?> item : items) {
            // item.value() gives the DataValue form of the current value, which the packet codec
            // needs.
            values.add((SynchedEntityData.DataValue<?>) item.value());
        }
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            ClientboundSetEntityDataPacket.STREAM_CODEC.encode(
                    buffer, new ClientboundSetEntityDataPacket(entityId, values));
            final byte[] payload = new byte[buffer.readableBytes()];
            buffer.readBytes(payload);
            final PackedData packed = new PackedData(payload);
            // Returning existing when the payloads are equal lets callers detect "no change" by
            // identity. Example: packing an unchanged entity twice yields the first PackedData
            // both times.
            return packed.equals(existing) ? existing : packed;
        } finally {
            // The buffer is released in finally, even when encoding throws.
            buffer.release();
        }
    }

    /**
     * Decodes the payload with the registry access the values need, refuses any bytes left after
     * the packet, and reports the number of decoded entries to the callback when one is given.
     */
    private static List<SynchedEntityData.DataValue<?>> unpackData(
            RegistryAccess registryAccess, PackedData packet, ClientCallback callback) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.wrappedBuffer(packet.bytes()), registryAccess);
        try {
            final ClientboundSetEntityDataPacket decoded =
                    ClientboundSetEntityDataPacket.STREAM_CODEC.decode(buffer);
            // Any unread byte after decoding makes the whole payload invalid, so no partial result
            // is returned or cached.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException(trailingBytesMessage());
            }
            if (callback != null) {
                callback.recordEntryCount(decoded.packedItems().size());
            }
            return decoded.packedItems();
        } finally {
            buffer.release();
        }
    }

    /**
     * Clears the deque, then adds one targetClass instance per Hitbox in list order; a null extra
     * is passed as an empty Optional. If construction throws partway, the deque keeps the entries
     * added so far, and the error is wrapped in IllegalStateException.
     */
    static void setPendingEntries(Entity entity, List<Hitbox> entries) {
        final ArrayDeque<Object> pending = (ArrayDeque<Object>) pendingCalls.get(entity);
        pending.clear();
        try {
            for (Hitbox h : entries) {
                pending.add(stateFactory.invoke(
                        PlayerEntity.toVec3(h.origin()),
                        PlayerEntity.toVec3(h.target()),
                        Optional.ofNullable(h.extra()).map(PlayerEntity::toVec3)));
            }
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * True while the deque holds at least one entry; the deque itself is not changed.
     */
    static boolean hasPending(Entity entity) {
        return !((ArrayDeque<?>) pendingCalls.get(entity)).isEmpty();
    }

    /**
     * Rebuilds Hitbox values from the deque in iteration order, converting each Vec3 with
     * PlayerEntity.toPosition; an empty extra becomes null. The result is unmodifiable, and the
     * shared List.of() is returned when nothing is pending.
     */
    static List<Hitbox> snapshotPending(Entity entity) {
        final ArrayDeque<?> pending = (ArrayDeque<?>) pendingCalls.get(entity);
        if (pending.isEmpty()) {
            return List.of();
        }
        final List<Hitbox> snapshot = new ArrayList<>();
        try {
            for (Object call : pending) {
                final Vec3 vec = (Vec3) ((Optional<?>) extraGetter.invoke(call)).orElse(null);
                snapshot.add(new Hitbox(
                        PlayerEntity.toPosition((Vec3) originGetter.invoke(call)),
                        PlayerEntity.toPosition((Vec3) targetGetter.invoke(call)),
                        vec == null ? null : PlayerEntity.toPosition(vec)));
            }
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        return List.copyOf(snapshot);
    }

    /**
     * Each resolver below follows this pattern. On the first call it runs a bootstrap handle
     * through LinkageCell.constant and stores the value, or the LinkageError, in its own cell
     * slot. Later calls return the stored value or rethrow the stored error. This one supplies the
     * field name used for the onGround handle.
     */
    private static String onGroundName() {
        LinkageCell linked = LinkageCell.cells.get(0);
        // Two threads may both resolve; keep installs only the first result, and both threads
        // return that one.
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                -351014716), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Looks up the static bootstrap method on BootstrapHost with the type from stringBootstrapType
     * and caches the handle in slot 1. A lookup failure is turned into a LinkageError by
     * LinkageCell.failure and cached as well.
     */
    private static MethodHandle stringBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        // Takes a Lookup, a name, a type, a string and an int and returns a String; constant
        // forwards its arguments in exactly this order.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Supplies the field name for the wasOnGround handle, cached in slot 2.
     */
    private static String wasOnGroundName() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                277469066), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the field name for the dimensions handle, cached in slot 3.
     */
    private static String dimensionsName() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                209726344), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the field name for the float eyeHeight handle, cached in slot 4.
     */
    private static String eyeHeightName() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1079537548), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the field name for the vehicle handle, cached in slot 5.
     */
    private static String vehicleName() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1788517320), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the field name for the passengers list handle, cached in slot 6.
     */
    private static String passengersName() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                -164832379), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the field name for the portal cooldown handle, cached in slot 7.
     */
    private static String portalCooldownName() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1423724397), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the field name for the position vector handle, cached in slot 8.
     */
    private static String positionName() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                793449064), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the data item array on SynchedEntityData, cached in slot 9.
     */
    private static String dataItemsName() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1166500586), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the boolean dirty field on SynchedEntityData, cached in slot 10.
     */
    private static String dirtyName() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1044710184), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the instance map field on AttributeMap, cached in slot 11.
     */
    private static String attributesName() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1656265392), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the deque field on Entity, cached in slot 12.
     */
    private static String pendingCallsName() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                -1050132835), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name that FieldHandles.findNestedClass uses to find targetClass inside Entity,
     * cached in slot 13.
     */
    private static String targetClassName() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                -489271349), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Resolves through numberBootstrap with a long and an int argument; the result sets the length
     * of the constructor parameter array in the static block.
     */
    private static int stateParameterCount() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14,
                        LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1238074072715932971L,
                                1536114709), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same pattern as stringBootstrap, but with the number-returning type, cached in slot 15.
     */
    private static MethodHandle numberBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, MethodHandles.lookup().findStatic(BootstrapHost.class, "", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(15, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        // Differs from stringBootstrapType only in taking a long instead of a string and returning
        // Object; constant then checks that the Object converts to the requested int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Gives the position of the Optional parameter in the constructor type, cached in slot 16.
     */
    private static int stateOptionalIndex() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16,
                        LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 2277234755519000597L,
                                723294127), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Supplies the name of the origin getter on targetClass, cached in slot 17.
     */
    private static String originGetterName() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1773797688), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the target getter on targetClass, cached in slot 18.
     */
    private static String targetGetterName() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1530991572), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the Optional-returning getter on targetClass, cached in slot 19.
     */
    private static String extraGetterName() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1558424501), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the static health accessor field on LivingEntity, cached in slot 20.
     */
    private static String healthAccessorName() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1295783666), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the static flags accessor field on Entity, cached in slot 21.
     */
    private static String flagsAccessorName() {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                512275442), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the static pose accessor field on Entity, cached in slot 22.
     */
    private static String poseAccessorName() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                -2022052320), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Supplies the name of the static sleeping-position accessor field on LivingEntity, cached in
     * slot 23.
     */
    private static String sleepingPosAccessorName() {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                -1097724256), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Message for the IllegalArgumentException in applyValue; because the cell fills on first
     * call, it is resolved only when a mismatch actually occurs.
     */
    private static String serializerMismatchMessage() {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1994339681), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Message for the IllegalArgumentException in unpackData, resolved the first time leftover
     * bytes are found.
     */
    private static String trailingBytesMessage() {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29,
                        LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                                1522530161), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    // Resolves constants through their bootstrap methods once and caches the value or the failure per cell.
    private static final class LinkageCell {
        /**
         * One slot per resolver. A null slot means not yet resolved, and a filled slot is never
         * replaced.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(30);
        /**
         * Only one of value and error is meant to be non-null; a non-null error makes get throw
         * it.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first stored cell. The read that follows returns
         * whichever cell won, so a thread that lost the race discards its own result.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A failed resolution throws the same error object on every call, so one failure makes
         * each dependent lookup fail the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a call-site bootstrap. The result must be a CallSite whose target type equals
         * args[2]; anything thrown other than an Error is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take a Lookup first plus at least one more argument; any other
                // shape is refused before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of args[2] (String.class or int.class in
                // this class) checks and converts it to the requested type. A wrong type raises
                // ClassCastException, which the catch below wraps in BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching LinkageError, and returns a
         * LinkageError cause as it is. Example: a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception, and an unlisted exception type becomes
         * IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without declaring it, because the cast to T is
         * unchecked and erased; the RuntimeException return type lets a caller write throw
         * pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
