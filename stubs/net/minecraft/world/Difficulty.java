// Stand-in for Minecraft's net.minecraft.world.Difficulty: only the members this project calls.
package net.minecraft.world;

import java.util.Locale;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    /** The constant whose lower-case name is name, or null. */
    public static Difficulty byName(String name) {
        for (Difficulty d : values()) {
            if (d.name().toLowerCase(Locale.ROOT).equals(name)) {
                return d;
            }
        }
        return null;
    }
}
