// Stand-in for Minecraft's net.minecraft.core.SectionPos: only the members this project calls.
package net.minecraft.core;

public class SectionPos {
    private SectionPos() {
    }

    /** The key of the 16-block section holding the position: section x, z in 22 bits each, y in 20. */
    public static long asLong(BlockPos pos) {
        long x = pos.getX() >> 4;
        long y = pos.getY() >> 4;
        long z = pos.getZ() >> 4;
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }
}
