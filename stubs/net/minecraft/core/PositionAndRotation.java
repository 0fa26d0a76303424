// Stand-in for Minecraft's net.minecraft.core.PositionAndRotation: only the members this project calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A position with yaw and pitch. */
public record PositionAndRotation(Vec3 position, float yRot, float xRot) {
    /** The mutable form, held by the interpolation handlers. */
    public static class Mutable {
        private Vec3 position = Vec3.ZERO;
        private float yRot;
        private float xRot;

        public Vec3 position() {
            return position;
        }

        public float yRot() {
            return yRot;
        }

        public float xRot() {
            return xRot;
        }

        public void set(Vec3 position, float yRot, float xRot) {
            this.position = position;
            this.yRot = yRot;
            this.xRot = xRot;
        }
    }
}
