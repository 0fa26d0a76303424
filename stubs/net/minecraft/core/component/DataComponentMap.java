// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: only the members this project calls.
package net.minecraft.core.component;

/** The data components of an entry. */
public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() {
    };

    /** Collects components into a map. */
    final class Builder {
        public DataComponentMap build() {
            return EMPTY;
        }
    }
}
