// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.player.EquipmentSlot: only the constants this project names.
package com.github.retrooper.packetevents.protocol.player;

public enum EquipmentSlot {
    MAIN_HAND,
    OFF_HAND,
    BOOTS,
    LEGGINGS,
    CHEST_PLATE,
    HELMET,
    BODY,
    SADDLE
}
