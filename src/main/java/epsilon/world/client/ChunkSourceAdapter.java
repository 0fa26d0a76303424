/*
 * Serves Minecraft chunk requests from the columns in the client context's chunk store, wrapping
 * each column in a ChunkSectionsView that is cached by its packed position. getChunk, hasChunk and
 * getSectionDataAt all route through getSectionsAt, so a view is created on the first lookup of a
 * column and reused after that. The light engine is built lazily on top of this source, and
 * clearChunks resets both the view cache and the light engine.
 */
package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Chunk source backed by the world's chunk store, keeping one cached view per chunk column.
 */
final class ChunkSourceAdapter extends ChunkSource implements ChunkView2 {

    final ChunkManager manager;
    /**
     * Keyed by ChunkPos.pack(cx, cz). Values are ChunkSectionsView instances, and the map is
     * raw-typed, so every read casts.
     */
    final Long2ObjectOpenHashMap chunks = new Long2ObjectOpenHashMap();
    private LevelLightEngine lightEngine;

    ChunkSourceAdapter(ChunkManager manager) { this.manager = Objects.requireNonNull(manager); }

    public LevelChunk getChunk(int cx, int cz, boolean load) {
        ChunkSectionsView sections = getSectionsAt(cx, cz);
        // A missing column falls through to the status overload with FULL, which returns an
        // EmptyLevelChunk when load is true and null otherwise.
        return sections != null ? sections.getLevelChunk() : (LevelChunk) getChunk(cx, cz, ChunkStatus.FULL, load);
    }

    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean load) {
        ChunkSectionsView sections = getSectionsAt(cx, cz);
        // With load set, the view's LevelChunk is returned. Otherwise a chunk is built from the
        // environment's chunk cache on every call.
        if (sections != null) return load ? sections.getLevelChunk() : sections.createChunk(manager.environment.getChunkCache());
        return load ? new EmptyLevelChunk(manager, new ChunkPos(cx, cz), manager.getUncachedNoiseBiome(0, 0, 0)) : null;
    }

    /** Returns the cached view for the column, creating it on first use; null when the store has no such column. */
    final ChunkSectionsView getSectionsAt(int cx, int cz) {
        // The store is consulted before the cache, so a column that is gone from the store yields
        // null even while a view for it is still cached.
        ChunkColumn col = manager.context.tickRate.getChunk(cx, cz);
        if (col == null) return null;
        long key = ChunkPos.pack(cx, cz);
        ChunkSectionsView sections = (ChunkSectionsView) chunks.get(key);
        if (sections == null) { sections = new ChunkSectionsView(manager, col); chunks.put(key, sections); }
        return sections;
    }

    @Override public boolean hasChunk(int cx, int cz) { return getSectionsAt(cx, cz) != null; }
    /**
     * Ticking does nothing here.
     */
    @Override public void tick(BooleanSupplier stop, boolean tickChunks) {}
    @Override public String gatherStats() { return Integer.toString(chunks.size()); }
    @Override public int getLoadedChunksCount() { return chunks.size(); }
    @Override public BlockVisitor getBlockAccess() { return manager.context.tickRate.getPositionChecker(); }
    @Override public ClientCallback getCallback() { return manager.callback; }
    @Override public BlockGetter getLevel() { return manager; }

    @Override public LevelLightEngine getLightEngine() {
        // Created on first request with this source as the provider and block light enabled, while
        // sky light follows the dimension type. It is then reused until clearChunks.
        return lightEngine == null ? (lightEngine = new LevelLightEngine(this, true, manager.dimensionType().hasSkyLight())) : lightEngine;
    }

    @Override
    public List getSectionDataAt(int cx, int cz) {
        ChunkSectionsView sections = getSectionsAt(cx, cz);
        // An absent column yields an empty immutable list rather than null.
        return sections == null ? List.of() : sections.collectSectionData();
    }

    /** Drops all cached chunk views and the light engine. */
    final void clearChunks() { chunks.clear(); lightEngine = null; }
}
