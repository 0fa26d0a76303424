/*
 * Compares client-side positions, bounding boxes and rotations against recorded values field by
 * field, and succeeds only when every field matches under the compare-based equality helpers.
 */
package epsilon.world.client;

import ac.epsilon.BoundingBoxData;
import ac.epsilon.EntityPosition;
import ac.epsilon.Range2;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Exact equality checks between client-world values and recorded values.
final class Comparisons {
    private Comparisons() {
    }

    /**
     * Uses Double.compare rather than ==, so NaN equals NaN while 0.0 and -0.0 differ; for
     * example, equalsDouble(0.0, -0.0) is false.
     */
    static boolean equalsDouble(double first, double second) {
        return Double.compare(first, second) == 0;
    }

    /**
     * Applies the same NaN and signed-zero rules to floats through Float.compare.
     */
    static boolean equalsFloat(float first, float second) {
        return Float.compare(first, second) == 0;
    }

    static boolean matchesPosition(Vec3 position, EntityPosition target) {
        return equalsDouble(position.x, target.x())
                && equalsDouble(position.y, target.y())
                && equalsDouble(position.z, target.z());
    }

    static boolean matchesBox(AABB box, BoundingBoxData target) {
        return equalsDouble(box.minX, target.minX())
                && equalsDouble(box.minY, target.minY())
                && equalsDouble(box.minZ, target.minZ())
                && equalsDouble(box.maxX, target.maxX())
                && equalsDouble(box.maxY, target.maxY())
                && equalsDouble(box.maxZ, target.maxZ());
    }

    /**
     * Checks yRotation against yRot and xRotation against xRot; both are floats, so swapped
     * arguments would still compile.
     */
    static boolean matchesRange(float yRotation, float xRotation, Range2 target) {
        return equalsFloat(yRotation, target.yRot())
                && equalsFloat(xRotation, target.xRot());
    }
}
