package ac.epsilon;

import java.util.List;

import net.minecraft.world.entity.vehicle.minecart.NewMinecartBehavior;

/** Saved state of a minecart with the new movement behaviour: its lerp steps, weight and rotation. */
public record MinecartState(int stepCount, List<LerpStepData> lerpSteps, List<LerpStepData> currentLerpSteps,
                            double totalWeight, LerpStepData oldLerp, float pitch, float yaw) implements EntityState {

    /** The stored form of NewMinecartBehavior.MinecartStep.ZERO. */
    public static final LerpStepData ZERO_STEP = toData(NewMinecartBehavior.MinecartStep.ZERO);

    private static LerpStepData toData(NewMinecartBehavior.MinecartStep step) {
        return new LerpStepData(new EntityPosition(step.position().x, step.position().y, step.position().z),
                new EntityPosition(step.movement().x, step.movement().y, step.movement().z),
                step.yRot(), step.xRot(), step.weight());
    }
}
