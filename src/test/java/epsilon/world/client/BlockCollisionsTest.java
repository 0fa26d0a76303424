package epsilon.world.client;

import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.ClientCallback;
import ac.epsilon.HiddenConstants;
import ac.epsilon.TickRateMath;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BlockCollisionsTest {
    @Test
    void collectingTheBlockShapesAroundABoxStopsAtItsFirstBound() throws Exception {
        TickRateMath store = ChunkStoreTest.store(ChunkStoreTest.column(2, -3, List.of()));
        // The chunk view as ChunkSourceAdapter serves it (that adapter needs a session level, which
        // cannot be built): the stored sections per column, the store's overrides, no work counter.
        ChunkView2 view = new ChunkView2() {
            @Override
            public List getSectionDataAt(int x, int z) {
                ChunkColumn column = store.getChunk(x, z);
                return column == null ? null : column.getSections();
            }

            @Override
            public BlockVisitor getBlockAccess() {
                return store.getPositionChecker();
            }

            @Override
            public ClientCallback getCallback() {
                return null;
            }
        };
        AABB box = new AABB(37.2, 70.0, -40.8, 37.8, 71.8, -40.2);
        BiFunction collector = (pos, shape) -> shape;
        // No BlockStateSource can be built while its flag layout is open; the scan stops first.
        HiddenConstants.assertStopsAt(BlockCollisions.class, () -> BlockCollisions.collectBlockShapes(
                new CollisionQuery(), null, view, store.getWorld().minY(), box, collector));
    }
}
