package epsilon.world.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.BoundingBoxData;
import ac.epsilon.EntityPosition;
import ac.epsilon.EntitySnapshot;
import ac.epsilon.Range2;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The exactness rules every snapshot reuse rests on. */
class SnapshotRulesTest {
    @Test
    void valuesMatchOnlyWhenExactlyEqual() {
        assertTrue(Comparisons.equalsDouble(Double.NaN, Double.NaN));
        assertFalse(Comparisons.equalsDouble(0.0, -0.0));
        assertFalse(Comparisons.equalsDouble(1.0, Math.nextUp(1.0)));
        assertTrue(Comparisons.equalsFloat(Float.NaN, Float.NaN));
        assertFalse(Comparisons.equalsFloat(0.0F, -0.0F));
    }

    @Test
    void positionsBoxesAndRotationsMatchAxisByAxis() {
        assertTrue(Comparisons.matchesPosition(new Vec3(1, 2, 3), new EntityPosition(1, 2, 3)));
        assertFalse(Comparisons.matchesPosition(new Vec3(1, 2, 3), new EntityPosition(3, 2, 1)));
        assertFalse(Comparisons.matchesPosition(new Vec3(0, 0, 0), new EntityPosition(0, -0.0, 0)));

        BoundingBoxData box = new BoundingBoxData(1, 2, 3, 4, 5, 6);
        assertTrue(Comparisons.matchesBox(new AABB(1, 2, 3, 4, 5, 6), box));
        assertFalse(Comparisons.matchesBox(new AABB(2, 1, 3, 5, 4, 6), box));
        // The stored box comes back as the same AABB.
        EntitySnapshot stored = new EntitySnapshot(null, null, null, null, null, null, null, false, false, null, null, box);
        assertTrue(Comparisons.matchesBox(EntityStateCache.toAABB(stored), box));

        assertTrue(Comparisons.matchesRange(10.0F, 20.0F, new Range2(10.0F, 20.0F)));
        assertFalse(Comparisons.matchesRange(20.0F, 10.0F, new Range2(10.0F, 20.0F)));
    }
}
