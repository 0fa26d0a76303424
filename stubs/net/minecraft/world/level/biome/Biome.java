// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only the members this project calls.
package net.minecraft.world.level.biome;

public class Biome {
}
