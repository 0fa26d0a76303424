// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    /** These dimensions times factor; fixed dimensions do not scale. */
    public EntityDimensions scale(float factor) {
        if (fixed || factor == 1.0F) {
            return this;
        }
        return new EntityDimensions(width * factor, height * factor, eyeHeight * factor, attachments, false);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    /** The box of this width and height standing centred at (x, y, z). */
    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
