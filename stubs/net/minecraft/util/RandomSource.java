// Stand-in for Minecraft's net.minecraft.util.RandomSource: only the members this project calls.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    /** A new source seeded from the clock. */
    static RandomSource create() {
        return new LegacyRandomSource(System.nanoTime());
    }

    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();
}
