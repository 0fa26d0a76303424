// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();
    private final Set<AttributeInstance> attributesToSync = new HashSet<>();

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.containsKey(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? 0 : instance.getBaseValue();
    }

    public Set<AttributeInstance> getAttributesToUpdate() {
        return attributesToUpdate;
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }
}
