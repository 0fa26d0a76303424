package ac.epsilon;

/** A shulker box lid's phase, by the names of ShulkerBoxBlockEntity.AnimationStatus. */
public enum AnimationPhase {
    CLOSED,
    OPENING,
    OPENED,
    CLOSING
}
