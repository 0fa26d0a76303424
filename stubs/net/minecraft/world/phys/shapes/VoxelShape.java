// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only the members this project calls.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleAVLTreeSet;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape made of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;
    private final DiscreteVoxelShape shape;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
        this.shape = new DiscreteVoxelShape(boxes.isEmpty() ? 0 : 1, boxes.isEmpty() ? 0 : 1, boxes.isEmpty() ? 0 : 1);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape move(BlockPos pos) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) {
            moved.add(new AABB(b.minX + pos.getX(), b.minY + pos.getY(), b.minZ + pos.getZ(),
                    b.maxX + pos.getX(), b.maxY + pos.getY(), b.maxZ + pos.getZ()));
        }
        return new VoxelShape(moved);
    }

    /** The distinct box bounds along the axis, ascending. */
    public DoubleList getCoords(Direction.Axis axis) {
        DoubleAVLTreeSet coords = new DoubleAVLTreeSet();
        for (AABB b : boxes) {
            switch (axis) {
                case X -> { coords.add(b.minX); coords.add(b.maxX); }
                case Y -> { coords.add(b.minY); coords.add(b.maxY); }
                case Z -> { coords.add(b.minZ); coords.add(b.maxZ); }
            }
        }
        return new DoubleArrayList(coords);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }
}
