// Stand-in for Minecraft's net.minecraft.world.level.GameType: only the members this project calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** The game type with this id (its position in this list), or SURVIVAL for an unknown id. */
    public static GameType byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : SURVIVAL;
    }
}
