// Stand-in for Minecraft's net.minecraft.world.entity.Relative: only the members this project calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** The components of a teleport that are relative to the current value. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    /** The flags whose bit (1 << ordinal) is set in mask. */
    public static Set<Relative> unpack(int mask) {
        Set<Relative> set = EnumSet.noneOf(Relative.class);
        for (Relative r : values()) {
            if ((mask & (1 << r.ordinal())) != 0) {
                set.add(r);
            }
        }
        return set;
    }
}
