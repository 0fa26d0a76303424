package ac.epsilon;

/** The rotation slots of the local player's tracked entity. */
public enum RotationField {
    YAW, PITCH, PREV_YAW, PREV_PITCH, HEAD_YAW, PREV_HEAD_YAW
}
