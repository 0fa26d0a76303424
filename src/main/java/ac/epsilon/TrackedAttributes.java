package ac.epsilon;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The attribute base values of a tracked entity. */
public final class TrackedAttributes {
    private final EnumMap<AttributeType, Double> values = new EnumMap<>(AttributeType.class);

    /** The stored value, or the attribute's default when none is stored. */
    public double getValue(AttributeType type) {
        Double value = values.get(type);
        if (value != null) {
            return value;
        }
        return BuiltInRegistries.ATTRIBUTE.getValue(Identifier.parse(type.registeredName())).getDefaultValue();
    }

    public Map<AttributeType, Double> values() {
        return Collections.unmodifiableMap(values);
    }

    /** Stores the changes and returns the types whose value was absent or differed. */
    public Set<AttributeType> update(Map<AttributeType, Double> changes, ClientCallback callback) {
        Set<AttributeType> changed = new HashSet<>();
        changes.forEach((type, value) -> {
            Double previous = values.put(type, value);
            if (previous == null || Double.compare(previous, value) != 0) {
                changed.add(type);
            }
        });
        return changed;
    }
}
