package ac.epsilon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The local player's profile and stats. */
public class PlayerData {
    public UUID uuid;
    public String name;
    public int entityId;
    public boolean mayBuild, invulnerable;
    public int attackStrengthTicker;
    /** May be null. */
    public EquipmentSnapshot autoSpinAttackItem;
    public int foodLevel;
    public float saturation;
    public float health;
    public Map<String, EffectData> effects = new HashMap<>();
    public UseMode useMode;
    public boolean shiftKeyDown;
    public int permissionLevel;

    /** A field-wise copy with its own effects map. */
    public PlayerData copy() {
        PlayerData copy = new PlayerData();
        copy.uuid = uuid;
        copy.name = name;
        copy.entityId = entityId;
        copy.mayBuild = mayBuild;
        copy.invulnerable = invulnerable;
        copy.attackStrengthTicker = attackStrengthTicker;
        copy.autoSpinAttackItem = autoSpinAttackItem;
        copy.foodLevel = foodLevel;
        copy.saturation = saturation;
        copy.health = health;
        copy.effects = new HashMap<>(effects);
        copy.useMode = useMode;
        copy.shiftKeyDown = shiftKeyDown;
        copy.permissionLevel = permissionLevel;
        return copy;
    }
}
