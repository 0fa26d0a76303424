// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: only the members this project calls.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;

    boolean apply(boolean a, boolean b);
}
