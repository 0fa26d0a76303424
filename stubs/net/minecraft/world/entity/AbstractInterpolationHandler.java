// Stand-in for Minecraft's net.minecraft.world.entity.AbstractInterpolationHandler: only the members this project calls.
package net.minecraft.world.entity;

public abstract class AbstractInterpolationHandler implements InterpolationHandler {
    @Override
    public void cancel() {
    }
}
