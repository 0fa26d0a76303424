package epsilon.world.client;

import ac.epsilon.AttributeState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** A checkpoint of an AttributeMap: its supplier and every instance, in the map's order. */
@SuppressWarnings("unchecked")
final class SnapshotState implements AttributeState {
    final AttributeSupplier supplier;
    final Map<Holder<Attribute>, InstanceSnapshot> snapshots;

    SnapshotState(AttributeMap map) {
        supplier = (AttributeSupplier) AttributeMapAccess.supplierHandle.get(map);
        Set<AttributeInstance> updates = map.getAttributesToUpdate();
        Set<AttributeInstance> sync = map.getAttributesToSync();
        Map<Holder<Attribute>, InstanceSnapshot> saved = new LinkedHashMap<>();
        Map<Holder<Attribute>, AttributeInstance> live = AttributeMapAccess.getAttributesMap(map);
        live.forEach((holder, instance) -> saved.put(holder, new InstanceSnapshot(instance, updates.contains(instance), sync.contains(instance))));
        snapshots = Collections.unmodifiableMap(saved);
    }

    /** True iff restoring this snapshot would leave the map unchanged. */
    boolean matches(AttributeMap map) {
        if (AttributeMapAccess.supplierHandle.get(map) != supplier) {
            return false;
        }
        Map<Holder<Attribute>, AttributeInstance> live = AttributeMapAccess.getAttributesMap(map);
        if (live.size() != snapshots.size()) {
            return false;
        }
        Set<AttributeInstance> updates = map.getAttributesToUpdate();
        Set<AttributeInstance> sync = map.getAttributesToSync();
        for (Map.Entry<Holder<Attribute>, AttributeInstance> entry : live.entrySet()) {
            InstanceSnapshot saved = snapshots.get(entry.getKey());
            AttributeInstance instance = entry.getValue();
            if (saved == null || !saved.matches(instance, updates.contains(instance), sync.contains(instance))) {
                return false;
            }
        }
        return true;
    }
}
