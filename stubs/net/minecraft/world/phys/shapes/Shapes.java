// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only the members this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /** Only AND is supported: whether any box of a overlaps any box of b. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op != BooleanOp.AND) {
            throw new UnsupportedOperationException("stand-in supports AND only");
        }
        for (AABB x : a.toAabbs()) {
            for (AABB y : b.toAabbs()) {
                if (x.intersects(y.minX, y.minY, y.minZ, y.maxX, y.maxY, y.maxZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Simplified: two touching faces occlude when either shape is the full block. */
    public static boolean faceShapeOccludes(VoxelShape a, VoxelShape b) {
        return a == BLOCK || b == BLOCK;
    }
}
