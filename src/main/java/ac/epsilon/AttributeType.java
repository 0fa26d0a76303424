package ac.epsilon;

/** The attributes the replica mirrors, each with its registered vanilla name. */
public enum AttributeType {
    ATTACK_SPEED("minecraft:attack_speed"),
    FLYING_SPEED("minecraft:flying_speed"),
    MAX_HEALTH("minecraft:max_health"),
    MOVEMENT_SPEED("minecraft:movement_speed"),
    SCALE("minecraft:scale");

    private final String registeredName;

    AttributeType(String registeredName) {
        this.registeredName = registeredName;
    }

    /** The name Holder.Reference.getRegisteredName() gives for this attribute. */
    public String registeredName() {
        return registeredName;
    }
}
