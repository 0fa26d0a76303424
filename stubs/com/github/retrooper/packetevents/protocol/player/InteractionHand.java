// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.player.InteractionHand: only the constants this project names.
package com.github.retrooper.packetevents.protocol.player;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
