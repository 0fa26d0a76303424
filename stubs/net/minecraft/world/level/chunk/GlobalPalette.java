// Stand-in for Minecraft's net.minecraft.world.level.chunk.GlobalPalette: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    @Override
    public T valueFor(int index) {
        T value = registry.byId(index);
        if (value == null) {
            throw new MissingPaletteEntryException(index);
        }
        return value;
    }

    @Override
    public int getSize() {
        return registry.size();
    }
}
