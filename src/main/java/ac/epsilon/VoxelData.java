package ac.epsilon;

import java.util.Arrays;

/** A copied voxel shape: per-axis coordinates, the full/empty grid, the box list and whether it is the full block. */
public record VoxelData(double[][] coords, boolean[] full, double[] boxes, boolean fullBlock) {
    @Override
    public boolean equals(Object o) {
        return o instanceof VoxelData other
                && fullBlock == other.fullBlock
                && Arrays.deepEquals(coords, other.coords)
                && Arrays.equals(full, other.full)
                && Arrays.equals(boxes, other.boxes);
    }

    @Override
    public int hashCode() {
        int h = Arrays.deepHashCode(coords);
        h = 31 * h + Arrays.hashCode(full);
        h = 31 * h + Arrays.hashCode(boxes);
        return 31 * h + Boolean.hashCode(fullBlock);
    }
}
