// Stand-in for Minecraft's net.minecraft.world.level.chunk.Palette: only the members this project calls.
package net.minecraft.world.level.chunk;

public interface Palette<T> {
    T valueFor(int index);

    int getSize();
}
