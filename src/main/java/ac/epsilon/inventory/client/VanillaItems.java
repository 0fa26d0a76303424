package ac.epsilon.inventory.client;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagNetworkSerialization;

/** Reads tag payloads. */
final class VanillaItems {
    private VanillaItems() {
    }

    /** Returns the payload's tags (tag id to entry ids), read back through its wire form. */
    static Map<Identifier, IntList> tagsOf(TagNetworkSerialization.NetworkPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            payload.write(buf);
            return buf.readMap(FriendlyByteBuf::readIdentifier, FriendlyByteBuf::readIntIdList);
        } finally {
            buf.release();
        }
    }
}
