// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.NewMinecartBehavior: only the members this project calls.
package net.minecraft.world.entity.vehicle.minecart;

import java.util.LinkedList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class NewMinecartBehavior extends MinecartBehavior {
    public final List<MinecartStep> lerpSteps = new LinkedList<>();
    public final List<MinecartStep> currentLerpSteps = new LinkedList<>();
    public double currentLerpStepsTotalWeight;
    public MinecartStep oldLerp = MinecartStep.ZERO;

    public record MinecartStep(Vec3 position, Vec3 movement, float yRot, float xRot, float weight) {
        public static final MinecartStep ZERO = new MinecartStep(Vec3.ZERO, Vec3.ZERO, 0, 0, 0);
    }
}
