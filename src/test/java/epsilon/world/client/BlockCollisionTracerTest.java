package epsilon.world.client;

import ac.epsilon.HiddenConstants;
import ac.epsilon.TickRateMath;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BlockCollisionTracerTest {
    @Test
    void theSuffocationVerdictStopsAtTheTracersFirstGuard() throws Exception {
        TickRateMath store = ChunkStoreTest.store(ChunkStoreTest.column(2, -3, List.of()));
        AABB player = new AABB(37.2, 70.0, -40.8, 37.8, 71.8, -40.2);
        // No BlockStateSource can be built while its flag layout is open; the tracer stops first.
        HiddenConstants.assertStopsAt(BlockCollisionTracer.class, () -> BlockCollisionTracer.traceBlockCollision(
                store, null, new BlockPos(37, 71, -41), player, null));
    }
}
