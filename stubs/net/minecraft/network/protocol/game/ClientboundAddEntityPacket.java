// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** The spawn data of one entity. */
public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
        EntityType<?> type, int data, Vec3 movement, double yHeadRot) {
}
