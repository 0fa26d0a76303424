// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only the members this project calls.
package net.minecraft.world;

public interface InteractionResult {
}
