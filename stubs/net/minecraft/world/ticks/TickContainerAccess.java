// Stand-in for Minecraft's net.minecraft.world.ticks.TickContainerAccess: only the members this project calls.
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> {
}
