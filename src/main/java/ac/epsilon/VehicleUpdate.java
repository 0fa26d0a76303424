package ac.epsilon;

/** A vehicle state to apply to the entity. */
public record VehicleUpdate(int sequenceId, VehicleState state) implements ClientEvent {
}
