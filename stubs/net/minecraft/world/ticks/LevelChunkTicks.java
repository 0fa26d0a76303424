// Stand-in for Minecraft's net.minecraft.world.ticks.LevelChunkTicks: only the members this project calls.
package net.minecraft.world.ticks;

public class LevelChunkTicks<T> implements TickContainerAccess<T> {
}
