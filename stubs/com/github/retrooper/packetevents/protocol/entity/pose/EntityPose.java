// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.entity.pose.EntityPose: only the constants this project names (Minecraft's Pose names).
package com.github.retrooper.packetevents.protocol.entity.pose;

public enum EntityPose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, CROAKING, USING_TONGUE,
    SITTING, ROARING, SNIFFING, EMERGING, DIGGING, SLIDING, SHOOTING, INHALING
}
