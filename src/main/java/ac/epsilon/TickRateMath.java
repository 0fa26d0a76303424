package ac.epsilon;

import epsilon.world.client.LevelChunkSection2;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * The client's level data: level rules, tick rate, stored chunk columns, world border and clocks.
 * The packet code fills the public fields.
 */
public class TickRateMath implements BorderSource, ClockSettingsProvider {
    /** Vanilla ticks per second, the rate at which the relative tick speed is 1. */
    private static final float TICKS_PER_SECOND = 20f;

    public String difficultyName;
    public boolean hardcoreFlag;
    public Rules rules;

    public float tickRate;
    public long nanosecondsPerTick;
    public boolean frozen;
    public int frozenTicksToRun;
    public boolean runGameElements;

    public final Long2ObjectOpenHashMap<ChunkColumn> columns = new Long2ObjectOpenHashMap<>();
    public DimensionData world;
    /** The uncertain block overrides, or null when there are none. */
    public BlockVisitor positionChecker;

    public double borderCenterX;
    public double borderCenterZ;
    public int borderMaxSize;
    public double borderOldSize;
    public double borderSize;

    public final Map<String, Settings> clocks = new HashMap<>();

    /** The level rules that decide whether a pooled level may be reused. */
    public record Rules(boolean daylight, boolean raining, long seededTime) {
    }

    /** How a block range relates to the stored columns. */
    public enum Reach {
        UNLOADED, EMPTY, OCCUPIED
    }

    public Rules rules() {
        return rules;
    }

    public float getTickRate() {
        return tickRate;
    }

    public long getNanosecondsPerTick() {
        return nanosecondsPerTick;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public int getFrozenTicksToRun() {
        return frozenTicksToRun;
    }

    public boolean shouldRunGameElements() {
        return runGameElements;
    }

    /** Returns the tick speed relative to the vanilla rate. */
    public static float toRelativeTickSpeed(float tickrate) {
        return tickrate / TICKS_PER_SECOND;
    }

    /** Packs a block position as {@link BlockPos#asLong(int, int, int)} does. */
    public static long pack(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    /** Returns the stored column at the chunk position, or null. */
    public ChunkColumn getChunk(int chunkX, int chunkZ) {
        return columns.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** Stores the column at its own position, replacing the old one. */
    public void putChunk(ChunkColumn column, ClientCallback callback) {
        columns.put(ChunkPos.asLong(column.chunkX(), column.chunkZ()), column);
    }

    public DimensionData getWorld() {
        return world;
    }

    public BlockVisitor getPositionChecker() {
        return positionChecker;
    }

    /**
     * Pre-scans the sections the block range touches: UNLOADED if a column is missing, OCCUPIED
     * if a section holds blocks of the masks in its part of the range, EMPTY otherwise.
     */
    public Reach classifyReach(BlockStateSource blocks, int flagMask, int stateMask, int minX, int maxX, int minY,
                               int maxY, int minZ, int maxZ, ClientCallback callback) {
        for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                if (getChunk(cx, cz) == null) {
                    return Reach.UNLOADED;
                }
            }
        }
        int bottomY = world.minY();
        for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                List<LevelChunkSection2> sections = getChunk(cx, cz).getSections();
                int lminX = Math.max(minX - (cx << 4), 0);
                int lmaxX = Math.min(maxX - (cx << 4), 15);
                int lminZ = Math.max(minZ - (cz << 4), 0);
                int lmaxZ = Math.min(maxZ - (cz << 4), 15);
                int last = Math.min(sections.size() - 1, (maxY - bottomY) >> 4);
                for (int j = Math.max(0, (minY - bottomY) >> 4); j <= last; j++) {
                    LevelChunkSection2 s = sections.get(j);
                    if (callback != null) {
                        callback.addSectionCheck();
                    }
                    int sectionY = bottomY + (j << 4);
                    if ((s.computeFlags(blocks) & flagMask) != 0
                            && s.isOccluded(blocks, stateMask, lminX, lmaxX, Math.max(minY - sectionY, 0),
                            Math.min(maxY - sectionY, 15), lminZ, lmaxZ, callback)) {
                        return Reach.OCCUPIED;
                    }
                }
            }
        }
        return Reach.EMPTY;
    }

    @Override
    public double centerX() {
        return borderCenterX;
    }

    @Override
    public double centerZ() {
        return borderCenterZ;
    }

    @Override
    public int maxSize() {
        return borderMaxSize;
    }

    /** Returns the size between the previous and the current tick. */
    @Override
    public double sizeAt(float partialTick) {
        return Mth.lerp(partialTick, borderOldSize, borderSize);
    }

    @Override
    public Settings settingsFor(String registeredName) {
        return clocks.get(registeredName);
    }
}
