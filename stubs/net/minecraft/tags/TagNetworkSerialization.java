// Stand-in for Minecraft's net.minecraft.tags.TagNetworkSerialization: only the members this project calls.
package net.minecraft.tags;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    /** The tags of one registry as sent: tag id to entry ids. */
    public static final class NetworkPayload {
        private final Map<Identifier, IntList> tags;

        private NetworkPayload(Map<Identifier, IntList> tags) {
            this.tags = tags;
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeMap(tags, FriendlyByteBuf::writeIdentifier, FriendlyByteBuf::writeIntIdList);
        }

        public static NetworkPayload read(FriendlyByteBuf buf) {
            return new NetworkPayload(buf.readMap(FriendlyByteBuf::readIdentifier, FriendlyByteBuf::readIntIdList));
        }

        /** Resolves the entry ids against the registry. */
        public <T> TagLoader.LoadResult<T> resolve(Registry<T> registry) {
            Map<TagKey<T>, List<Holder<T>>> resolved = new HashMap<>();
            tags.forEach((id, ids) -> {
                List<Holder<T>> holders = new ArrayList<>();
                ids.forEach(i -> holders.add(registry.wrapAsHolder(registry.byId(i))));
                resolved.put(TagKey.create(registry.key(), id), List.copyOf(holders));
            });
            return new TagLoader.LoadResult<>(registry.key(), resolved);
        }
    }
}
