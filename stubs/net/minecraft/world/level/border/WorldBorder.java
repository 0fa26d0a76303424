// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: only the members this project calls.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private int absoluteMaxSize;
    private double size;

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setAbsoluteMaxSize(int size) {
        this.absoluteMaxSize = size;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
