// Stand-in for Minecraft's net.minecraft.world.level.chunk.SingleValuePalette: only the members this project calls.
package net.minecraft.world.level.chunk;

public class SingleValuePalette<T> implements Palette<T> {
    private final T value;

    public SingleValuePalette(T value) {
        this.value = value;
    }

    @Override
    public T valueFor(int index) {
        if (index != 0) {
            throw new MissingPaletteEntryException(index);
        }
        return value;
    }

    @Override
    public int getSize() {
        return 1;
    }
}
