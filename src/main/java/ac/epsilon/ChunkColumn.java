package ac.epsilon;

import epsilon.world.client.LevelChunkSection2;

import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot of one stored chunk column. Identity matters (caches key on it), so there is
 * no value equality.
 */
public final class ChunkColumn {
    private final int chunkX;
    private final int chunkZ;
    private final List<LevelChunkSection2> sections;
    /** Heightmap.Types ordinal (Integer) -> HeightmapData. */
    private final Map heightmaps;
    private final Map<Long, PendingBlockEntity> pendingBlockEntities;
    private final Map<Long, ShulkerData> shulkerData;
    private final Map<Long, MovingPieceData> pistonData;

    /** A column at the position of {@code base} with the given parts, stored as passed. */
    public ChunkColumn(ChunkColumn base, List<LevelChunkSection2> sections, Map heightmaps,
                       Map<Long, PendingBlockEntity> pendingBlockEntities, Map<Long, ShulkerData> shulkerData,
                       Map<Long, MovingPieceData> pistonData, ClientCallback callback) {
        this(base.chunkX, base.chunkZ, sections, heightmaps, pendingBlockEntities, shulkerData, pistonData);
    }

    /** A column at chunkX, chunkZ with the given parts, as the code that fills the chunk store builds it. */
    public ChunkColumn(int chunkX, int chunkZ, List<LevelChunkSection2> sections, Map heightmaps,
                       Map<Long, PendingBlockEntity> pendingBlockEntities, Map<Long, ShulkerData> shulkerData,
                       Map<Long, MovingPieceData> pistonData) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.sections = sections;
        this.heightmaps = heightmaps;
        this.pendingBlockEntities = pendingBlockEntities;
        this.shulkerData = shulkerData;
        this.pistonData = pistonData;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public List<LevelChunkSection2> getSections() {
        return sections;
    }

    public Map getHeightmaps() {
        return heightmaps;
    }

    public Map<Long, PendingBlockEntity> pendingBlockEntities() {
        return pendingBlockEntities;
    }

    public Map<Long, ShulkerData> shulkerData() {
        return shulkerData;
    }

    public Map<Long, MovingPieceData> pistonData() {
        return pistonData;
    }
}
