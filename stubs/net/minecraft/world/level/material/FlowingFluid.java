// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: only the members this project calls.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
}
