package ac.epsilon;

/** A vehicle move sent by the server: position and rotation. */
public record VehicleMoveData(EntityPosition position, float yRot, float xRot) {
}
