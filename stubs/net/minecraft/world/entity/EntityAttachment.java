// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachment: only the members this project calls.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
