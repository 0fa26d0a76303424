// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.BlendingData: only the members this project calls.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
