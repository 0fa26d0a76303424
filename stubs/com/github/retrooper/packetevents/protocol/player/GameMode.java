// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.player.GameMode: only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** The game mode's network id (its position in this list). */
    public int getId() {
        return ordinal();
    }
}
