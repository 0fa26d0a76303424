// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only the members this project calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;

/** An entity's synched values, one item per accessor id. */
public class SynchedEntityData {
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        ((DataItem<T>) items[accessor.id()]).setValue(value);
        dirty = true;
    }
    private final DataItem<?>[] items;
    private boolean dirty;

    public SynchedEntityData(DataItem<?>[] items) {
        this.items = items;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) items[accessor.id()]).getValue();
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The values of the dirty items (null when none), which are then clean. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> values = null;
        for (DataItem<?> item : items) {
            if (item.dirty) {
                item.dirty = false;
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(item.value());
            }
        }
        dirty = false;
        return values;
    }

    /** Stores each received value in the item of its id. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            ((DataItem<Object>) items[value.id()]).setValue(value.value());
        }
    }

    /** One synched value. */
    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
            this.dirty = true;
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    /** A value as sent: id, serializer and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
