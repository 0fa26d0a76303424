// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartBehavior: only the members this project calls.
package net.minecraft.world.entity.vehicle.minecart;

/** How a minecart moves. */
public abstract class MinecartBehavior {
}
