package epsilon.world.client;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The exact state of one AttributeInstance: its values, dirty flag, modifier maps and update/sync flags. */
@SuppressWarnings({"rawtypes", "unchecked"})
final class InstanceSnapshot {
    final boolean updateNeeded;
    final boolean syncNeeded;
    private final double baseValue;
    private final double defaultValue;
    private final boolean dirty;
    /** Per map field: its IdentifiedModifier list, or for the per-operation map one inner copy (or null) per operation. */
    private final Object[] maps;

    InstanceSnapshot(AttributeInstance instance, boolean updateNeeded, boolean syncNeeded) {
        this.updateNeeded = updateNeeded;
        this.syncNeeded = syncNeeded;
        baseValue = (double) AttributeMapAccess.baseValueHandle.get(instance);
        defaultValue = (double) AttributeMapAccess.defaultValueHandle.get(instance);
        dirty = (boolean) AttributeMapAccess.dirtyHandle.get(instance);
        Map[] live = mapsOf(instance);
        maps = new Object[live.length];
        for (int i = 0; i < live.length; i++) {
            maps[i] = byOperation(live[i]) ? copyOperations(live[i]) : AttributeMapAccess.snapshotModifiers(live[i]);
        }
    }

    /** Writes the saved state back through raw fields and maps, so no dirty callback fires. */
    void applyTo(AttributeInstance instance) {
        AttributeMapAccess.baseValueHandle.set(instance, baseValue);
        AttributeMapAccess.defaultValueHandle.set(instance, defaultValue);
        AttributeMapAccess.dirtyHandle.set(instance, dirty);
        Map[] live = mapsOf(instance);
        AttributeModifier.Operation[] operations = AttributeMapAccess.operations;
        for (int i = 0; i < live.length; i++) {
            if (maps[i] instanceof Object2ObjectOpenHashMap[] saved) {
                for (int k = 0; k < operations.length; k++) {
                    if (saved[k] == null) {
                        live[i].remove(operations[k]);
                    } else {
                        live[i].put(operations[k], saved[k].clone());
                    }
                }
            } else {
                AttributeMapAccess.restoreModifiers(live[i], (List) maps[i]);
            }
        }
    }

    /** True iff applyTo would leave the instance and its flags unchanged. */
    boolean matches(AttributeInstance instance, boolean updateNeeded, boolean syncNeeded) {
        if (updateNeeded != this.updateNeeded || syncNeeded != this.syncNeeded
                || dirty != (boolean) AttributeMapAccess.dirtyHandle.get(instance)
                || Double.doubleToRawLongBits(baseValue) != Double.doubleToRawLongBits((double) AttributeMapAccess.baseValueHandle.get(instance))
                || Double.doubleToRawLongBits(defaultValue) != Double.doubleToRawLongBits((double) AttributeMapAccess.defaultValueHandle.get(instance))) {
            return false;
        }
        Map[] live = mapsOf(instance);
        for (int i = 0; i < live.length; i++) {
            if (maps[i] instanceof Object2ObjectOpenHashMap[] saved) {
                if (!operationsMatch(live[i], saved)) {
                    return false;
                }
            } else if (!AttributeMapAccess.modifiersMatch(live[i], (List) maps[i])) {
                return false;
            }
        }
        return true;
    }

    private static Map[] mapsOf(AttributeInstance instance) {
        return new Map[] {
                AttributeMapAccess.getMapField(instance, AttributeMapAccess.modifierMapHandle),
                AttributeMapAccess.getMapField(instance, AttributeMapAccess.transientMapHandle),
                AttributeMapAccess.getModifierMap(instance)
        };
    }

    /** The per-operation map is told apart by its keys, since which field is which is not known here. */
    private static boolean byOperation(Map map) {
        return !map.isEmpty() && map.keySet().iterator().next() instanceof AttributeModifier.Operation;
    }

    private static Object2ObjectOpenHashMap[] copyOperations(Map map) {
        AttributeModifier.Operation[] operations = AttributeMapAccess.operations;
        Object2ObjectOpenHashMap[] saved = new Object2ObjectOpenHashMap[operations.length];
        for (int k = 0; k < operations.length; k++) {
            Object inner = map.get(operations[k]);
            saved[k] = inner == null ? null : ((Object2ObjectOpenHashMap) inner).clone();
        }
        return saved;
    }

    private static boolean operationsMatch(Map live, Object2ObjectOpenHashMap[] saved) {
        AttributeModifier.Operation[] operations = AttributeMapAccess.operations;
        for (int k = 0; k < operations.length; k++) {
            Map inner = (Map) live.get(operations[k]);
            if (inner == null || saved[k] == null) {
                if (inner != null || saved[k] != null) {
                    return false;
                }
                continue;
            }
            if (inner.size() != saved[k].size()) {
                return false;
            }
            Iterator<Map.Entry> current = inner.entrySet().iterator();
            Iterator<Map.Entry> kept = saved[k].entrySet().iterator();
            while (current.hasNext()) {
                Map.Entry a = current.next();
                Map.Entry b = kept.next();
                if (!a.getKey().equals(b.getKey()) || a.getValue() != b.getValue()) {
                    return false;
                }
            }
        }
        return true;
    }
}
