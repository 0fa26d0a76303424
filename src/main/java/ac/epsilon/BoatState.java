package ac.epsilon;

/** Saved boat state; the two statuses hold AbstractBoat.Status names and are nullable. */
public record BoatState(String oldStatus, String status, float bubbleAngle, float bubbleMultiplier, boolean inputLeft,
                        boolean inputRight, boolean inputUp, boolean inputDown, double lastVelocityX,
                        float lastYRotSpeed, double lastVelocityZ) implements EntityState {
}
