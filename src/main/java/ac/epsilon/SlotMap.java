package ac.epsilon;

import java.util.Arrays;
import java.util.function.BiFunction;

/** A tiny persistent map with identity keys; {@code null} is the empty map. */
public final class SlotMap {
    private final Object[] keys;
    private final Object[] values;

    private SlotMap(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    /** The value stored under {@code key} (compared with ==), or null. */
    public static Object get(SlotMap map, Object key) {
        if (map == null) {
            return null;
        }
        for (int i = 0; i < map.keys.length; i++) {
            if (map.keys[i] == key) {
                return map.values[i];
            }
        }
        return null;
    }

    /** A new map with {@code key} bound to {@code value}; {@code map} is left unchanged. */
    public static SlotMap put(SlotMap map, Object key, Object value) {
        if (map == null) {
            return new SlotMap(new Object[] {key}, new Object[] {value});
        }
        for (int i = 0; i < map.keys.length; i++) {
            if (map.keys[i] == key) {
                Object[] values = map.values.clone();
                values[i] = value;
                return new SlotMap(map.keys, values);
            }
        }
        int n = map.keys.length;
        Object[] keys = Arrays.copyOf(map.keys, n + 1);
        Object[] values = Arrays.copyOf(map.values, n + 1);
        keys[n] = key;
        values[n] = value;
        return new SlotMap(keys, values);
    }

    /** A new map of {@code fn(key, value)} per entry; entries mapped to null are dropped. */
    public static SlotMap remap(SlotMap map, BiFunction<Object, Object, Object> fn) {
        if (map == null) {
            return null;
        }
        int n = map.keys.length;
        Object[] keys = new Object[n];
        Object[] values = new Object[n];
        int size = 0;
        for (int i = 0; i < n; i++) {
            Object value = fn.apply(map.keys[i], map.values[i]);
            if (value != null) {
                keys[size] = map.keys[i];
                values[size] = value;
                size++;
            }
        }
        return size == 0 ? null : new SlotMap(Arrays.copyOf(keys, size), Arrays.copyOf(values, size));
    }
}
