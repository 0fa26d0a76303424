// Stand-in for Minecraft's net.minecraft.world.item.component.SulfurCubeContent: only the members this project calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStackTemplate;

/** The block item a sulfur cube has absorbed. */
public record SulfurCubeContent(ItemStackTemplate absorbedBlockItemStack) {
}
