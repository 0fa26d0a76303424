// Stand-in for Minecraft's net.minecraft.world.item.Item: only the members this project calls.
package net.minecraft.world.item;

public class Item {
}
