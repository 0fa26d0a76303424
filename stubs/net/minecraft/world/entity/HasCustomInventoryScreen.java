// Stand-in for Minecraft's net.minecraft.world.entity.HasCustomInventoryScreen: only the members this project calls.
package net.minecraft.world.entity;

public interface HasCustomInventoryScreen {
}
