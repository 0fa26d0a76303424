package ac.epsilon;

/** The collision flags of an entity after its last move. */
public record CollisionFlags(boolean horizontalCollision, boolean verticalCollision, boolean verticalCollisionBelow,
                             boolean minorHorizontalCollision) {
}
