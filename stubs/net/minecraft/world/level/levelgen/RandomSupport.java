// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomSupport: only the members this project calls.
package net.minecraft.world.level.levelgen;

public final class RandomSupport {
    private RandomSupport() {
    }

    /** Stafford's "Mix13" 64-bit finalizer (the SplitMix64 output mix). */
    public static long mixStafford13(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
