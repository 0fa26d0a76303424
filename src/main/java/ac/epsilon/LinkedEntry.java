package ac.epsilon;

import java.util.List;
import java.util.UUID;

/** The mutable stored state of a wind charge. */
public final class LinkedEntry implements EntityKind {
    public int entityId;
    public UUID uuid;
    public PackedData entityData;

    public EntityPosition position, oldPosition, positionBase, deltaMovement, stuckSpeedMultiplier;
    public float yRot, xRot, yRotO, xRotO;

    public UUID ownerUuid;
    public int tickCount, boardingCooldown;
    public double accelerationPower;
    public boolean shotFlag, secondFlag;
    public int fireCount;
    public boolean firstTick;

    public boolean onGround, wasOnGround;
    public Long supportingBlockPos;

    public Byte sharedFlags;
    public String pose;
    public int remainingFireTicks;
    public double fallDistance;

    public boolean isInPowderSnow, wasInPowderSnow, wasTouchingWater, wasEyeInWater;
    public List<FluidEntry> fluidEntries;
}
