package epsilon.world.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ac.epsilon.BlockOutOfRangeException;
import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.DimensionData;
import ac.epsilon.HiddenConstants;
import ac.epsilon.TickRateMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class ChunkStoreTest {
    /** An overworld-like build range: sections from y -64, 384 blocks high. */
    static final DimensionData OVERWORLD = new DimensionData("minecraft:overworld", "minecraft:overworld", -64, 384,
            false);

    /** A stored column at chunkX, chunkZ, as the code that fills the store builds it. */
    static ChunkColumn column(int chunkX, int chunkZ, List<LevelChunkSection2> sections) {
        return new ChunkColumn(chunkX, chunkZ, sections, Map.of(), Map.of(), Map.of(), Map.of());
    }

    /** A store holding the given columns in the overworld range, without overrides. */
    static TickRateMath store(ChunkColumn... columns) {
        TickRateMath store = new TickRateMath();
        store.world = OVERWORLD;
        for (ChunkColumn column : columns) {
            store.putChunk(column, null);
        }
        return store;
    }

    @Test
    void readingAStoredBlockStopsAtTheChunkCache() throws Exception {
        TickRateMath store = store(column(2, -3, List.of()));
        BlockPos pos = new BlockPos(37, 70, -41);
        // The session level cannot be built (ClockManagerFactory, SessionPool and ClientWorldState
        // stop first), so the read enters where ChunkSectionsView.createChunk hands the stored
        // column to the environment's ChunkCache, and reads the block from the chunk it returns.
        HiddenConstants.assertStopsAt(ChunkCache.class, () -> new ChunkCache()
                .getChunk(store, store.getChunk(pos.getX() >> 4, pos.getZ() >> 4), PalettedContainerFactory.create(null))
                .getBlockState(pos));
    }

    @Test
    void theStoreKeysColumnsByTheirChunkXAndChunkZ() throws Exception {
        ChunkColumn stored = column(2, -3, List.of());
        TickRateMath store = store(stored);
        assertSame(stored, store.getChunk(2, -3));
        assertNull(store.getChunk(-3, 2));
        assertNull(store.getChunk(2, 3));
        // A rebuilt column (as syncToClient writes it) takes its base's position and replaces it.
        ChunkColumn rebuilt = new ChunkColumn(stored, new ArrayList<>(), Map.of(), Map.of(), Map.of(), Map.of(), null);
        store.putChunk(rebuilt, null);
        assertSame(rebuilt, store.getChunk(2, -3));
        assertEquals(1, store.columns.size());
    }

    @Test
    void classifyReachNeedsEveryColumnAndReadsOnlySectionsInRange() throws Exception {
        // Block x -1 lies in chunk -1, x 0 in chunk 0: a range over both needs both columns.
        TickRateMath store = store(column(0, 0, List.of()));
        assertEquals(TickRateMath.Reach.UNLOADED,
                store.classifyReach(null, 1, 1, -1, 0, 0, 10, 0, 15, null));
        // Four sections cover y -64..-1; null entries stand for sections the scan must not read.
        List<LevelChunkSection2> low = Arrays.asList(null, null, null, null);
        store.putChunk(column(-1, 0, low), null);
        store.putChunk(column(0, 0, low), null);
        assertEquals(TickRateMath.Reach.EMPTY,
                store.classifyReach(null, 1, 1, -1, 0, 0, 10, 0, 15, null), "range above the stored sections");
        assertEquals(TickRateMath.Reach.EMPTY,
                store.classifyReach(null, 1, 1, -1, 0, -100, -80, 0, 15, null), "range below the bottom");
    }

    @Test
    void aDebugDimensionServesNoStoredSections() throws Exception {
        ChunkColumn stored = column(0, 0, new ArrayList<>());
        DimensionData debug = new DimensionData("minecraft:debug", "minecraft:overworld", 0, 256, true);
        assertSame(stored.getSections(), new ReadOnlySectionGetter(null, OVERWORLD, stored, null).sections());
        assertNull(new ReadOnlySectionGetter(null, debug, stored, null).sections());
    }

    @Test
    void aReadOnAnOverriddenPositionThrowsWithThatPackedPosition() {
        BlockVisitor overrides = new Overrides(BlockPos.asLong(-5, -60, 7));
        assertDoesNotThrow(() -> BlockVisitor.visit(null, -5, -60, 7));
        assertDoesNotThrow(() -> BlockVisitor.visit(overrides, 7, -60, -5));
        BlockOutOfRangeException thrown = assertThrows(BlockOutOfRangeException.class,
                () -> BlockVisitor.visit(overrides, -5, -60, 7));
        assertEquals(Long.toString(BlockPos.asLong(-5, -60, 7)), thrown.getMessage());
    }

    /** Overrides at the given packed positions; only the membership test is used here. */
    private record Overrides(Set<Long> positions) implements BlockVisitor {
        Overrides(long... packed) {
            this(Set.copyOf(Arrays.stream(packed).boxed().toList()));
        }

        @Override
        public boolean contains(long packedPos) {
            return positions.contains(packedPos);
        }

        @Override
        public int getState(long packedPos) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAny(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAnyInChunk(int chunkX, int chunkZ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isBlocking(int x, int z) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long describe(int x, int z) {
            throw new UnsupportedOperationException();
        }
    }
}
