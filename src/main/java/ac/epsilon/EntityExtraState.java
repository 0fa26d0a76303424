package ac.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The mutable state of one tracked remote player. */
public class EntityExtraState {
    public int entityId;
    public UUID uuid;
    public String name;
    /** The scoreboard holder name. */
    public String identity;
    public boolean passive;
    /** Looked up lazily; null until found. */
    public PlayerInfo playerInfo;

    public EntityPosition position, previousPosition, serverPosition, positionBase;

    public float yaw, pitch, previousYaw, previousPitch, headYaw, previousHeadYaw, targetHeadYaw;
    public int headLerpSteps;

    /** Never null; its targets start at the entity's first pose. */
    public InterpolationState interpolation = new InterpolationState();

    public boolean onGround, wasOnGround, noPhysics, firstTick;
    public Long supportingBlockPos;

    public PackedData dataValues;
    public float scale;
    public String poseName;
    public byte sharedFlags;
    public float health;
    public Long sleepingPos;
    public long longFieldValue;
    public Map<String, EffectState> effects = new HashMap<>();

    public boolean spectator, blockPosDirty, attributesChanged, inputChanged, scaleDirty, maxHealthDirty, locked,
            lockMissing, movementSpeedDirty, flyingSpeedDirty, usingItem;
    public Long lockedBlock;

    public int inputTicks;
    public float inputStrength, inputOffset;
    /** Only tested against null. */
    public Object activeInput;

    public Map<EquipmentSlot, EquipmentSnapshot> equipment = new HashMap<>();
    public EquipmentSnapshot useItemData;
    public int useItemRemaining;

    public boolean swingFlag;
    public String swingAnimationName;
    public int swingTime;
    public float swingProgress, swingAmount;
    public SwingSnapshot swingData;

    private final TrackedAttributes attributeMap = new TrackedAttributes();

    public TrackedAttributes attributeMap() {
        return attributeMap;
    }
}
