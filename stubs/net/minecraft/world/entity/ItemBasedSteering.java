// Stand-in for Minecraft's net.minecraft.world.entity.ItemBasedSteering: only the members this project calls.
package net.minecraft.world.entity;

/** The boost state of an item-steered mount; the project reaches its fields by handle. */
public class ItemBasedSteering {
}
