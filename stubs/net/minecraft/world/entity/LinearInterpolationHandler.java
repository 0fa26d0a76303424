// Stand-in for Minecraft's net.minecraft.world.entity.LinearInterpolationHandler: only the members this project calls.
package net.minecraft.world.entity;

public class LinearInterpolationHandler extends AbstractInterpolationHandler {
}
