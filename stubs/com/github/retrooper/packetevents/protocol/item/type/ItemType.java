// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.item.type.ItemType: only the members this project calls.
package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.resources.ResourceLocation;

public interface ItemType {
    ResourceLocation getName();
}
