// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: only the members this project calls.
package net.minecraft.world.level.biome;

public interface BiomeResolver {
}
