// Stand-in for Minecraft's net.minecraft.world.phys.shapes.DiscreteVoxelShape: only the members this project calls.
package net.minecraft.world.phys.shapes;

/** A grid of full/empty cells, x varying fastest. */
public class DiscreteVoxelShape {
    private final int xSize;
    private final int ySize;
    private final int zSize;
    private final boolean[] full;

    public DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.full = new boolean[xSize * ySize * zSize];
    }

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    public int getZSize() {
        return zSize;
    }

    public boolean isFull(int x, int y, int z) {
        return full[x + xSize * (y + ySize * z)];
    }
}
