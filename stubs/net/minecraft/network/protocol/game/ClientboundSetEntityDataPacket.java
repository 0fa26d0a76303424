// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.SynchedEntityData;

/** The synched values of one entity. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
    /** Stand-in: the serializers here have no wire form, so only the entity id is written and read back. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ClientboundSetEntityDataPacket packet) {
            buffer.writeVarInt(packet.id());
        }

        @Override
        public ClientboundSetEntityDataPacket decode(RegistryFriendlyByteBuf buffer) {
            return new ClientboundSetEntityDataPacket(buffer.readVarInt(), List.of());
        }
    };
}
