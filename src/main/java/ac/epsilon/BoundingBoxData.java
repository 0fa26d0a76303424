package ac.epsilon;

/** A stored axis-aligned box. */
public record BoundingBoxData(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
}
