// Stand-in for Minecraft's net.minecraft.world.level.chunk.Strategy: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

public class Strategy<T> {
    private final IdMap<T> globalMap;
    private final int sizeBits;

    public Strategy(IdMap<T> globalMap, int sizeBits) {
        this.globalMap = globalMap;
        this.sizeBits = sizeBits;
    }

    public IdMap<T> globalMap() {
        return globalMap;
    }

    /** Container index of the cell x, y, z (y major, then z, then x). */
    public int getIndex(int x, int y, int z) {
        return ((y << sizeBits | z) << sizeBits) | x;
    }
}
