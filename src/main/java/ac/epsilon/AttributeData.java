package ac.epsilon;

import java.util.List;
import java.util.function.Function;

/** A server attribute update: base values plus, per value, its modifiers in serialized form. */
public final class AttributeData {
    private final List<AttributeValue> values;
    private final Object modifiers;
    private volatile Object decoded;

    /** modifiers is one List per entry of values, each holding serialized modifiers. */
    public AttributeData(List<AttributeValue> values, Object modifiers) {
        this.values = values;
        this.modifiers = modifiers;
    }

    public List<AttributeValue> values() {
        return values;
    }

    /** Decodes the modifiers once with the given decoder and keeps the result. */
    public Object decode(Function<Object, ?> decoder) {
        Object result = decoded;
        if (result == null) {
            result = decoder.apply(modifiers);
            decoded = result;
        }
        return result;
    }
}
