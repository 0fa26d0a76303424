// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: only the members this project calls.
package net.minecraft.world.item;

/** The description of an item stack. */
public class ItemStackTemplate {
}
