package ac.epsilon;

/** Stored state of a moving piston block. */
public record MovingPieceData(float progress, float previousProgress, int direction, VoxelData shape) {
}
