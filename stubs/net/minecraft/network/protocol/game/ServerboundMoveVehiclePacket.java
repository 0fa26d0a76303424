// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.entity.Entity;

/** The client's move of the vehicle it controls. */
public record ServerboundMoveVehiclePacket(PositionAndRotation movingTo, boolean onGround) {
    public static ServerboundMoveVehiclePacket fromEntity(Entity entity) {
        return new ServerboundMoveVehiclePacket(
                new PositionAndRotation(entity.position(), entity.getYRot(), entity.getXRot()), entity.onGround());
    }
}
