// Stand-in for Minecraft's net.minecraft.core.Direction: only the members this project calls.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The next horizontal direction clockwise seen from above. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** Yaw in degrees of a horizontal direction (south 0, west 90, north 180, east 270); 0 for up and down. */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /** Whether a look at yaw {@code degrees} points to this side (positive horizontal dot product). */
    public boolean isFacingAngle(float degrees) {
        double yaw = Math.toRadians(degrees);
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);
        int stepX = this == EAST ? 1 : this == WEST ? -1 : 0;
        int stepZ = this == SOUTH ? 1 : this == NORTH ? -1 : 0;
        return stepX * lookX + stepZ * lookZ > 0;
    }

    public enum Axis {
        X, Y, Z
    }
}
