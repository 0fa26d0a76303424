package ac.epsilon;

/** A stored position or vector. */
public record EntityPosition(double x, double y, double z) {
}
