package ac.epsilon;

/** A vehicle's position, rotation and ground flag, as the serverbound vehicle move carries them. */
public record VehicleState(double x, double y, double z, float yRot, float xRot, boolean onGround) {
}
