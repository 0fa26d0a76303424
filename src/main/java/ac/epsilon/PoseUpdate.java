package ac.epsilon;

/** A pose, by its Pose name. */
public record PoseUpdate(String pose) implements EntityUpdate {
}
