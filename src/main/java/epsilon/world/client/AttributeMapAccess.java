/*
 * Keeps and restores the state of Minecraft attribute maps by reading their private fields through
 * VarHandles. ensureSnapshot captures or reuses a SnapshotState, and restoreSnapshot rebuilds the
 * map's instances and pending update and sync sets from it. applyAttributeData overwrites base
 * values and modifiers from decoded data. The modifier helpers copy, compare and rewrite an
 * instance's modifier map in iteration order. Every field name, message and guard number comes
 * from a lazily computed constant held in one slot of ConstantCell.cells, so the first call to
 * each getter decides that value for the whole run.
 */
package epsilon.world.client;

import ac.epsilon.AttributeData;
import ac.epsilon.AttributeState;
import ac.epsilon.AttributeValue;
import ac.epsilon.BootstrapHost;
import ac.epsilon.CachedModifier;
import ac.epsilon.ModifierCache;
import ac.epsilon.client.FieldHandles;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/**
 * Static-only holder, so the private constructor blocks instantiation. Each VarHandle below is
 * resolved once at class initialization, and a name that cannot be resolved fails that
 * initialization.
 */
final class AttributeMapAccess {

    /**
     * Reads the AttributeSupplier-typed field of AttributeMap. restoreSnapshot compares it by
     * identity with the supplier recorded in the snapshot.
     */
    static final VarHandle supplierHandle = FieldHandles.findVarHandle(AttributeMap.class, supplierName(), AttributeSupplier.class);

    /**
     * Handles into AttributeInstance for two double fields, one boolean field and two Map fields,
     * each looked up by the name its getter returns.
     */
    static final VarHandle baseValueHandle = FieldHandles.findVarHandle(AttributeInstance.class, baseValueName(), double.class);
    static final VarHandle dirtyHandle = FieldHandles.findVarHandle(AttributeInstance.class, dirtyName(), boolean.class);
    static final VarHandle defaultValueHandle = FieldHandles.findVarHandle(AttributeInstance.class, defaultValueName(), double.class);
    static final VarHandle modifierMapHandle = FieldHandles.findVarHandle(AttributeInstance.class, modifierMapName(), Map.class);
    static final VarHandle transientMapHandle = FieldHandles.findVarHandle(AttributeInstance.class, transientMapName(), Map.class);

    /**
     * Typed handles into the fastutil Object2ObjectOpenHashMap internals: two Object[] tables,
     * several int fields, a float field and a boolean field.
     */
    static final VarHandle objectTableHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, objectTableName(), Object[].class);
    static final VarHandle valueTableHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, valueTableName(), Object[].class);
    static final VarHandle sizeHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, sizeName(), int.class);
    static final VarHandle loadFactorHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, loadFactorName(), float.class);
    static final VarHandle freeHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, freeName(), int.class);
    static final VarHandle modCountHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, modCountName(), int.class);
    static final VarHandle maxFillHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, maxFillName(), int.class);
    static final VarHandle mask1Handle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, mask1Name(), int.class);
    static final VarHandle hasNullHandle = FieldHandles.findVarHandle(Object2ObjectOpenHashMap.class, hasNullName(), boolean.class);

    /**
     * values() returns a new array on every call, so the array is kept once here and shared for
     * index lookups. Callers must not write into it.
     */
    static final AttributeModifier.Operation[] operations = AttributeModifier.Operation.values();

    /**
     * Private handles back getAttributesMap and getModifierMap. Callers reach these fields only
     * through those two methods.
     */
    private static final VarHandle attributesHandle = FieldHandles.findVarHandle(AttributeMap.class, attributesName(), Map.class);
    private static final VarHandle instanceMapHandle = FieldHandles.findVarHandle(AttributeInstance.class, instanceMapName(), Map.class);

    private AttributeMapAccess() {}

    /**
     * Returns the given snapshot unchanged only when it is a SnapshotState whose matches(map)
     * holds. A null snapshot, an AttributeState of another kind, or a stale one is replaced by a
     * fresh capture of the map.
     */
    static AttributeState ensureSnapshot(AttributeMap map, AttributeState snapshot) {
        if (!(snapshot instanceof SnapshotState state) || !state.matches(map)) {
            snapshot = new SnapshotState(map);
        }
        return snapshot;
    }

    /**
     * Restores only into a map whose current supplier is the same object recorded in the snapshot.
     * When the snapshot is not a SnapshotState, or the suppliers differ, control reaches the
     * IllegalArgumentException at the end.
     */
    static void restoreSnapshot(AttributeMap map, AttributeState snapshot) {
        reject: {
            if (snapshot instanceof SnapshotState state) {
                // spins until the guard constant reads zero
                if (guardA() == 0) {
                    while (true) {
                        if (guardA() == 0) {
                            break;
                        }
                    }
                }
                // The check is on identity, not equality. The instances recreated below come from
                // this supplier, so a snapshot is replayed only against a map built from the same
                // one.
                if (supplierHandle.get(map) == state.supplier) {
                    Map<?, Object> live = getAttributesMap(map);
                    // Clearing first drops every instance the snapshot does not name. The loop
                    // then relies on getInstance putting each named key back into this live map,
                    // because the second loop reads the instances from live rather than from
                    // getInstance.
                    live.clear();
                    for (Map.Entry<?, ?> entry : state.snapshots.entrySet()) {
                        AttributeInstance instance = map.getInstance((Holder) entry.getKey());
                        if (instance == null) {
                            // A snapshot key that the supplier cannot produce means the snapshot
                            // does not fit this map, so the restore aborts. By this point the live
                            // map has already been cleared and partly refilled.
                            throw new IllegalStateException(missingInstanceMessage());
                        }
                        ((InstanceSnapshot) entry.getValue()).applyTo(instance);
                    }

                    // The raw Set types let the recreated AttributeInstance objects be added
                    // without generic casts. The sets are rebuilt after the instances exist, so
                    // they hold the new objects and not the ones dropped by clear().
                    Set rawUpdates = map.getAttributesToUpdate();
                    Set rawSync = map.getAttributesToSync();
                    rawUpdates.clear();
                    rawSync.clear();
                    for (Map.Entry<?, ?> entry : state.snapshots.entrySet()) {
                        AttributeInstance instance = (AttributeInstance) live.get(entry.getKey());
                        // The flags are replayed per entry. An instance whose snapshot had both
                        // flags set ends up in both sets, and one with neither flag ends up in
                        // neither.
                        if (((InstanceSnapshot) entry.getValue()).updateNeeded) {
                            rawUpdates.add(instance);
                        }
                        if (((InstanceSnapshot) entry.getValue()).syncNeeded) {
                            rawSync.add(instance);
                        }
                    }
                    return;
                }
                // With a nonzero guard this breaks straight to the throw. Otherwise it spins on
                // guardC before the same throw, so a mismatched snapshot never returns normally.
                if (guardB() != 0) {
                    break reject;
                }
            }
            while (true) {
                if (guardC() == 0) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException(invalidArgumentMessage());
    }

    /**
     * values and the decoded modifier lists are parallel: entry i of modifiers belongs to
     * values.get(i). The index advances even when an entry is skipped, which keeps the two lists
     * aligned.
     */
    static void applyAttributeData(AttributeMap map, AttributeData data) {
        List<AttributeValue> values = data.values();
        // The list's elements are used as List<AttributeModifier> below, so the decoded list must
        // hold at least values.size() entries.
        List modifiers = ((ModifierList) data.decode(ModifierList::decode)).modifiers;
        for (int i = 0; i < values.size(); i++) {
            AttributeValue value = values.get(i);
            Holder attribute = EntityDataBridge.holderOf(value.id());
            // An id that does not resolve to a registered attribute, or an attribute this map has
            // no instance for, is skipped silently rather than treated as an error.
            if (attribute == null) {
                continue;
            }
            AttributeInstance instance = map.getInstance(attribute);
            if (instance == null) {
                continue;
            }
            instance.setBaseValue(value.value());
            // All modifiers are removed after the base value is set and before the new ones are
            // added. The data fully replaces the instance's modifiers, and every modifier it
            // supplies becomes transient.
            instance.removeModifiers();
            for (AttributeModifier modifier : (List<AttributeModifier>) modifiers.get(i)) {
                instance.addTransientModifier(modifier);
            }
        }
    }

    /**
     * Returns the AttributeMap's own holder→instance map, not a copy. Writes through it, like the
     * clear() in restoreSnapshot, change the live map.
     */
    static Map getAttributesMap(AttributeMap map) {
        return (Map) attributesHandle.get(map);
    }

    /**
     * Generic reader for any Map-typed AttributeInstance field, for example through
     * modifierMapHandle or transientMapHandle. The handle must target AttributeInstance, or the
     * get fails at runtime.
     */
    static Map getMapField(AttributeInstance instance, VarHandle handle) {
        return (Map) handle.get(instance);
    }

    static Map getModifierMap(AttributeInstance instance) {
        return (Map) instanceMapHandle.get(instance);
    }

    /**
     * Turns a registry key string such as "minecraft:zombie" into an Identifier, looks up the
     * entity type, then asks DefaultAttributes for that type's default supplier.
     */
    private static AttributeSupplier supplierOf(String key) {
        return DefaultAttributes.getSupplier((EntityType) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(key)));
    }

    /**
     * Inverse of supplierOf. It scans every registered entity type and compares default suppliers
     * by identity, so the first type sharing that supplier object wins, and a supplier that is not
     * any type's default throws.
     */
    private static String findEntityTypeKey(Object supplier) {
        for (EntityType type : BuiltInRegistries.ENTITY_TYPE) {
            if (DefaultAttributes.getSupplier(type) == supplier) {
                return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            }
        }
        throw new IllegalStateException(unknownEntityMessage());
    }

    /**
     * A null modifier maps to null without touching the cache. Otherwise the cache builds an
     * AttributeModifierData only when it has no entry for this modifier, so repeated calls share
     * one wrapper.
     */
    private static CachedModifier wrapModifier(AttributeModifier modifier, ModifierCache cache) {
        CachedModifier cached;
        if (modifier == null) {
            cached = null;
        } else {
            cached = cache.get(modifier, () -> new AttributeModifierData(modifier));
            if (guardA() != 0) {
                return cached;
            }
        }
        while (true) {
            if (guardD() == 0) {
                break;
            }
        }
        return cached;
    }

    /**
     * Turns each IdentifiedModifier into an Object[] of length arraySize(), with the key as a
     * string in slot 0 and the cached wrapper, or null, in slot 1. unwrapModifiers reads the same
     * two slots back.
     */
    private static List wrapModifiers(List modifiers, ModifierCache cache) {
        return modifiers.stream()
                .map(modifier -> {
                    IdentifiedModifier identified = (IdentifiedModifier) modifier;
                    Object[] value = new Object[arraySize()];
                    value[0] = identified.key().toString();
                    AttributeModifier raw = identified.modifier();
                    CachedModifier cached;
                    if (raw == null) {
                        if (guardC() == 0) {
                            while (true) {
                                if (guardA() == 0) {
                                    break;
                                }
                            }
                        }
                        cached = null;
                    } else {
                        cached = cache.get(raw, () -> new AttributeModifierData(raw));
                        if (guardD() != 0) {
                            value[1] = cached;
                            return value;
                        }
                    }
                    while (true) {
                        if (guardB() == 0) {
                            break;
                        }
                    }
                    value[1] = cached;
                    return value;
                })
                .toList();
    }

    /**
     * Reverses wrapModifiers. The string in slot 0 is parsed back into an Identifier, and the
     * AttributeModifier is taken out of the AttributeModifierData in slot 1.
     */
    private static List unwrapModifiers(List modifiers) {
        return modifiers.stream()
                .map(modifier -> {
                    Object[] value = (Object[]) modifier;
                    return new IdentifiedModifier(
                            Identifier.parse((String) value[0]),
                            ((AttributeModifierData) value[1]).modifier()
                    );
                })
                .toList();
    }

    /**
     * Copies the entries in the map's own iteration order into an unmodifiable list.
     * modifiersMatch compares positionally, so that order is part of what the snapshot records.
     */
    static List snapshotModifiers(Map<?, ?> modifiers) {
        ArrayList<IdentifiedModifier> snapshot = new ArrayList<>(modifiers.size());
        modifiers.forEach((key, value) -> snapshot.add(new IdentifiedModifier((Identifier) key, (AttributeModifier) value)));
        return List.copyOf(snapshot);
    }

    /**
     * Three outcomes: different sizes give false, two empty sides give true, and otherwise entries
     * are compared pairwise in map iteration order.
     */
    static boolean modifiersMatch(Map<?, ?> modifiers, List snapshot) {
        if (modifiers.size() != snapshot.size()) {
            if (guardB() == 0) {
                while (true) {
                    if (guardA() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (snapshot.isEmpty()) {
            if (guardC() == 0) {
                while (true) {
                    if (guardD() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }

        int index = 0;
        for (Map.Entry<?, ?> entry : modifiers.entrySet()) {
            IdentifiedModifier stored = (IdentifiedModifier) snapshot.get(index++);
            // Keys are compared with equals and modifiers by identity. For example, a map
            // iterating a→m1, b→m2 against the snapshot [(b, m2), (a, m1)] fails on the first
            // pair, and an equal but distinct modifier object also fails.
            if (!((Identifier) entry.getKey()).equals(stored.key()) || entry.getValue() != stored.modifier()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties the map in place and puts the entries back in snapshot order, so the map object
     * stays the one the AttributeInstance holds. A key that appears twice in the snapshot ends
     * with its last modifier.
     */
    static void restoreModifiers(Map<?, ?> modifiers, List snapshot) {
        Map<Object, Object> raw = (Map<Object, Object>) modifiers;
        raw.clear();
        for (IdentifiedModifier identified : (List<IdentifiedModifier>) snapshot) {
            raw.put(identified.key(), identified.modifier());
        }
    }

    // caches each bootstrap result, or the linkage error it raised, per cell
    private static final class ConstantCell {
        /**
         * The 27 slots match the indices 0 to 26 used by the getters below. Each getter owns
         * exactly one slot.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray(27);
        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses the race gets
         * the winner's cell back, so every caller sees the same value or the same error.
         */
        static ConstantCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every call. A constant that failed once never gets a
         * second attempt.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite callSite)) throw new ClassCastException();
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Passing the result
         * through identity((Class) arguments[2]) casts or unboxes it to the requested type, so an
         * int request with a wrong-typed result fails here.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(raw);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching LinkageError subtype, and returns an
         * existing LinkageError cause as it is. The checks run in sequence, so the last one that
         * applies decides the type, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Each getter below follows the same pattern: read its slot, compute on a miss through
     * constant() with its own fixed arguments, store a value or the LinkageError, then return or
     * rethrow through cell.get().
     */
    private static String attributesName() {
        ConstantCell cell = ConstantCell.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(0, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2134381348), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(0, null, error);
            }
        }

        return (String) cell.get();
    }

    /**
     * Resolves the static bootstrap on BootstrapHost with the type from stringBootstrapType. A
     * lookup failure is turned into a LinkageError by failure() and cached in slot 1.
     */
    private static MethodHandle stringBootstrap() {
        ConstantCell cell = ConstantCell.cells.get(1);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                cell = ConstantCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Signature (Lookup, String, Class, String, int) → String, matching the five arguments each
     * string getter passes to constant().
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, params);
    }

    private static String supplierName() {
        ConstantCell cell = ConstantCell.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(2, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 880469074), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(2, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String baseValueName() {
        ConstantCell cell = ConstantCell.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(3, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1535342221), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(3, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String dirtyName() {
        ConstantCell cell = ConstantCell.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(4, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -20399094), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(4, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String defaultValueName() {
        ConstantCell cell = ConstantCell.cells.get(5);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(5, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1180636860), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(5, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String modifierMapName() {
        ConstantCell cell = ConstantCell.cells.get(6);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(6, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1757663509), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(6, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String transientMapName() {
        ConstantCell cell = ConstantCell.cells.get(7);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(7, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 320803646), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(7, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String instanceMapName() {
        ConstantCell cell = ConstantCell.cells.get(8);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(8, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -235859067), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(8, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String objectTableName() {
        ConstantCell cell = ConstantCell.cells.get(9);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(9, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1403475544), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(9, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String valueTableName() {
        ConstantCell cell = ConstantCell.cells.get(10);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(10, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -862981487), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(10, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String sizeName() {
        ConstantCell cell = ConstantCell.cells.get(11);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(11, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -568716126), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(11, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String loadFactorName() {
        ConstantCell cell = ConstantCell.cells.get(12);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(12, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1434917576), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(12, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String freeName() {
        ConstantCell cell = ConstantCell.cells.get(13);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(13, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 197108424), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(13, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String modCountName() {
        ConstantCell cell = ConstantCell.cells.get(14);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(14, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 528972620), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(14, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String maxFillName() {
        ConstantCell cell = ConstantCell.cells.get(15);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(15, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 543335448), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(15, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String mask1Name() {
        ConstantCell cell = ConstantCell.cells.get(16);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(16, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1283769659), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(16, null, error);
            }
        }

        return (String) cell.get();
    }

    private static String hasNullName() {
        ConstantCell cell = ConstantCell.cells.get(17);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(17, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2130444850), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(17, null, error);
            }
        }

        return (String) cell.get();
    }

    /**
     * The guard getters pass int.class as the requested type, so the cached value is unboxed to
     * int. Callers branch or spin on whether it is zero.
     */
    private static int guardA() {
        ConstantCell cell = ConstantCell.cells.get(18);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(18, ConstantCell.constant(longBootstrap(), MethodHandles.lookup(), "", int.class, 2802594438935005335L, -269391273), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(18, null, error);
            }
        }

        return (int) cell.get();
    }

    /**
     * Same resolution as stringBootstrap but with longBootstrapType. Its Object return lets the
     * int-typed getters convert the result through identity(int.class).
     */
    private static MethodHandle longBootstrap() {
        ConstantCell cell = ConstantCell.cells.get(19);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(19, MethodHandles.lookup().findStatic(BootstrapHost.class, "", longBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = ConstantCell.keep(19, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                cell = ConstantCell.keep(19, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Signature (Lookup, String, Class, long, int) → Object, matching the long and int arguments
     * the guard getters and arraySize pass.
     */
    private static MethodType longBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Message text for the IllegalStateException raised in restoreSnapshot when getInstance
     * returns null.
     */
    private static String missingInstanceMessage() {
        ConstantCell cell = ConstantCell.cells.get(20);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(20, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 660898360), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(20, null, error);
            }
        }

        return (String) cell.get();
    }

    private static int guardB() {
        ConstantCell cell = ConstantCell.cells.get(21);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(21, ConstantCell.constant(longBootstrap(), MethodHandles.lookup(), "", int.class, 1147180183145574001L, -522719176), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(21, null, error);
            }
        }

        return (int) cell.get();
    }

    private static int guardC() {
        ConstantCell cell = ConstantCell.cells.get(22);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(22, ConstantCell.constant(longBootstrap(), MethodHandles.lookup(), "", int.class, 2595877771127739870L, 395098164), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(22, null, error);
            }
        }

        return (int) cell.get();
    }

    /**
     * Message text for the IllegalArgumentException at the end of restoreSnapshot.
     */
    private static String invalidArgumentMessage() {
        ConstantCell cell = ConstantCell.cells.get(23);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(23, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -754804684), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(23, null, error);
            }
        }

        return (String) cell.get();
    }

    /**
     * Message text for the IllegalStateException in findEntityTypeKey when no entity type has the
     * given supplier.
     */
    private static String unknownEntityMessage() {
        ConstantCell cell = ConstantCell.cells.get(24);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(24, ConstantCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1625305028), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(24, null, error);
            }
        }

        return (String) cell.get();
    }

    private static int guardD() {
        ConstantCell cell = ConstantCell.cells.get(25);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(25, ConstantCell.constant(longBootstrap(), MethodHandles.lookup(), "", int.class, -6597503035629456055L, -339285250), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(25, null, error);
            }
        }

        return (int) cell.get();
    }

    /**
     * Array length used by wrapModifiers. It must be at least 2, because slots 0 and 1 are always
     * written.
     */
    private static int arraySize() {
        ConstantCell cell = ConstantCell.cells.get(26);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(26, ConstantCell.constant(longBootstrap(), MethodHandles.lookup(), "", int.class, -4600098958360024318L, -126282605), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(26, null, error);
            }
        }

        return (int) cell.get();
    }
}
