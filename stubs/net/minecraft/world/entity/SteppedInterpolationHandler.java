// Stand-in for Minecraft's net.minecraft.world.entity.SteppedInterpolationHandler: only the members this project calls.
package net.minecraft.world.entity;

public class SteppedInterpolationHandler extends AbstractInterpolationHandler {
}
