/*
 * Exposes one stored ChunkColumn to client world code as a block getter, reading blocks and fluids
 * from the raw section data held by SectionBlockGetter until getLevelChunk builds a
 * LazyBlockEntityChunk from wrapped copies of those sections. After that, reads go to the live
 * chunk. syncToClient snapshots its sections, heightmaps and block entities into a new
 * ChunkColumn, which replaces the one stored through owner.context.tickRate unless every part
 * matches. The owner ChunkManager supplies the height range, section indexing, registries,
 * container factory and an optional ClientCallback that hears about chunk access and changes.
 * Integer constants used in shifts and branch tests are linked once per slot through
 * BootstrapHost.a and cached in LinkageCell.cells.
 */
package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.ShulkerData;
import ac.epsilon.PendingBlockEntity;
import ac.epsilon.ChunkColumn;
import ac.epsilon.BootstrapHost;

import io.netty.buffer.Unpooled;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Has two modes, chosen by whether levelChunk is null, and every read method checks that field
 * first so it never mixes both sources for one call.
 */
final class ChunkSectionsView extends SectionBlockGetter {
    final ChunkManager owner;
    /**
     * Stays null until getLevelChunk runs and is never cleared in this class, so the switch to the
     * live chunk is one-way. While it is null, syncToClient has nothing to send.
     */
    private LazyBlockEntityChunk levelChunk;

    ChunkSectionsView(ChunkManager owner, ChunkColumn chunkColumn) {
        // Reads the world and position checker from owner.context.tickRate, so the owner's context
        // must already be set up when a view is constructed.
        super(owner.context.tickRate.getWorld(), chunkColumn, owner.context.tickRate.getPositionChecker());
        this.owner = owner;
    }

    @Override
    public int getHeight() {
        // Delegates to the owner so every view of the same manager reports the same vertical range
        // that section indexing uses.
        return this.owner.getHeight();
    }

    @Override
    public int getMinY() {
        return this.owner.getMinY();
    }

    /**
     * Returns the superclass section list while no live chunk exists, and null once levelChunk has
     * been built. The spin loops only exit when the linked value is zero and do not change what is
     * returned.
     */
    List collectSectionData() {
        List sectionCopy;
        if (this.levelChunk == null) {
            if (linkedInt0() == 0) {
                while (true) {
                    if (linkedInt1() == 0) {
                        break;
                    }
                }
            }
            sectionCopy = this.sections();
        } else {
            sectionCopy = null;
            if (linkedInt2() != 0) {
                return sectionCopy;
            }
        }
        while (true) {
            if (linkedInt3() == 0) {
                break;
            }
        }
        return sectionCopy;
    }

    /**
     * Maps sectionY to an index through the owner. An index below zero or at or beyond the number
     * of stored sections returns false. A hit from the position checker also returns true before
     * any section is read.
     */
    boolean hasFluidInSection(int sectionY) {
        int i = this.owner.getSectionIndexFromSectionY(sectionY);
        if (i >= 0) {
            if (i < this.chunkData.getSections().size()) {
                if (this.positionChecker != null) {
                    if (linkedInt1() == 0) {
                        while (true) {
                            if (linkedInt1() == 0) {
                                break;
                            }
                        }
                    }
                    // The box origin is chunk X, section Y and chunk Z, each shifted left by a
                    // constant linked at runtime. The extents added in the containsAny call are
                    // linked the same way, so the box size is not fixed in this file.
                    int blockX = this.chunkData.chunkX() << linkedInt4();
                    int blockY = sectionY << linkedInt5();
                    int blockZ = this.chunkData.chunkZ() << linkedInt6();
                    // A true result here reports fluid for the whole section without reading it.
                    if (this.positionChecker.containsAny(blockX, blockX + linkedInt7(), blockY, blockY + linkedInt8(), blockZ, blockZ + linkedInt9())) {
                        if (linkedInt2() == 0) {
                            while (true) {
                                if (linkedInt3() == 0) {
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                }
                boolean hasFluid;
                // Uses the same index for both sources. This works because getLevelChunk wraps the
                // stored sections in list order, so section i of the live chunk is built from
                // stored section i.
                if (this.levelChunk == null) {
                    if (linkedInt2() == 0) {
                        while (true) {
                            if (linkedInt0() == 0) {
                                break;
                            }
                        }
                    }
                    hasFluid = this.chunkData.getSections().get(i).hasFluid();
                } else {
                    hasFluid = this.levelChunk.getSections()[i].hasFluid();
                    if (linkedInt3() != 0) {
                        return hasFluid;
                    }
                }
                while (true) {
                    if (linkedInt1() == 0) {
                        break;
                    }
                }
                return hasFluid;
            }
            if (linkedInt0() != 0) {
                return false;
            }
        }
        while (true) {
            if (linkedInt2() == 0) {
                break;
            }
        }
        return false;
    }

    @Override
    public BlockState getBlockState(BlockPos blockPos) {
        BlockState blockState;
        // Before the live chunk exists this reads the stored palette data. Afterwards it reads the
        // chunk, so block changes made through it become visible here.
        if (this.levelChunk == null) {
            if (linkedInt0() == 0) {
                while (true) {
                    if (linkedInt2() == 0) {
                        break;
                    }
                }
            }
            blockState = super.getBlockState(blockPos);
        } else {
            blockState = this.levelChunk.getBlockState(blockPos);
        }
        return blockState;
    }

    @Override
    public FluidState getFluidState(BlockPos blockPos) {
        FluidState fluidState;
        // Follows the same two-source rule as getBlockState, so fluid and block reads for one
        // position always come from the same source.
        if (this.levelChunk == null) {
            if (linkedInt1() == 0) {
                while (true) {
                    if (linkedInt0() == 0) {
                        break;
                    }
                }
            }
            fluidState = super.getFluidState(blockPos);
        } else {
            fluidState = this.levelChunk.getFluidState(blockPos);
            if (linkedInt3() != 0) {
                return fluidState;
            }
        }
        while (true) {
            if (linkedInt2() == 0) {
                break;
            }
        }
        return fluidState;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos blockPos) {
        // Always forces the live chunk to be built. The first block-entity lookup therefore
        // triggers callback.onChunkAccessed and owner.prepareChunkLoad even if no block or fluid
        // read has happened yet.
        return this.getLevelChunk().getBlockEntity(blockPos);
    }

    ChunkAccess createChunk(ChunkCache blockEntityChunkCache) {
        // Reuses the live chunk when it exists. Otherwise the cache builds one from chunkData with
        // the owner's container factory, but that result is not stored in levelChunk, so later
        // reads here still use the stored sections.
        return this.levelChunk != null ? this.levelChunk : blockEntityChunkCache.getChunk(this.owner.context.tickRate, this.chunkData, this.owner.palettedContainerFactory());
    }

    /**
     * Builds the live chunk lazily and only once. Later calls return the cached instance without
     * notifying the callback again.
     */
    LevelChunk getLevelChunk() {
        if (this.levelChunk != null) {
            if (linkedInt1() == 0) {
                while (true) {
                    if (linkedInt0() == 0) {
                        break;
                    }
                }
            }
            return this.levelChunk;
        }
        // The callback is told about the access before owner.prepareChunkLoad runs and before any
        // section is wrapped.
        ClientCallback callback = this.owner.getCallback();
        check: {
            if (callback != null) {
                if (linkedInt3() == 0) {
                    while (true) {
                        if (linkedInt1() == 0) {
                            break;
                        }
                    }
                }
                callback.onChunkAccessed();
                if (linkedInt3() != 0) {
                    break check;
                }
            }
            while (true) {
                if (linkedInt2() == 0) {
                    break;
                }
            }
        }

        this.owner.prepareChunkLoad();
        // Every element becomes a LevelSectionWrapper, which syncToClient depends on when it casts
        // each section back. The stream keeps list order, so indexes line up with chunkData.
        LevelChunkSection[] levelChunkSections = this.chunkData.getSections().stream().map(section -> new LevelSectionWrapper(section)).toArray(size -> new LevelChunkSection[size]);
        // The field must be assigned before the heightmap loop, because the lambda below writes
        // through this.levelChunk.
        this.levelChunk = new LazyBlockEntityChunk(this, levelChunkSections);

        // Heightmap keys are enum ordinals, so key 0 selects the first Heightmap.Types constant. A
        // key outside the range of values() throws ArrayIndexOutOfBoundsException during the
        // build.
        this.chunkData.getHeightmaps().forEach((ordinal, data) -> {
            levelChunk.setHeightmap(Heightmap.Types.values()[((Integer) ordinal).intValue()], ((HeightmapData) data).getRawData());
        });

        return this.levelChunk;
    }

    /**
     * Does nothing if the live chunk was never built. Otherwise it rebuilds all five parts of the
     * column and stores the result only if one of them differs from the column currently held by
     * tickRate.
     */
    void syncToClient() {
        if (this.levelChunk == null) {
            if (linkedInt0() == 0) {
                while (true) {
                    if (linkedInt1() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        ClientCallback callback = this.owner.getCallback();
        check: {
            if (callback != null) {
                if (linkedInt3() == 0) {
                    while (true) {
                        if (linkedInt0() == 0) {
                            break;
                        }
                    }
                }
                callback.onChunkAccessed();
                if (linkedInt2() != 0) {
                    break check;
                }
            }
            while (true) {
                if (linkedInt1() == 0) {
                    break;
                }
            }
        }

        // The stored column serves both as the fallback for parts that are not rebuilt and as the
        // baseline for the final comparison. Its getters are called unconditionally below, so it
        // must be non-null.
        ChunkColumn stored = this.owner.context.tickRate.getChunk(this.chunkData.chunkX(), this.chunkData.chunkZ());
        List sections = new ArrayList<>();
        // Sections are always snapshotted, whatever the modified and loaded flags say. Each
        // snapshot is given the owner's current callback.
        for (LevelChunkSection section : this.levelChunk.getSections()) {
            sections.add(((LevelSectionWrapper) section).toSnapshot(this.owner.getCallback()));
        }

        Map heightmaps;
        // Live heightmaps are used only when the chunk is flagged as modified. Otherwise the
        // stored map is reused as-is, which also makes the later comparison of that part trivially
        // equal.
        if (this.levelChunk.modified) {
            Map liveHeightmaps = new HashMap<>();
            this.levelChunk.getHeightmaps().forEach(entry -> {
                // Only heightmap types flagged sendToClient are kept. They are keyed by ordinal,
                // the same keying that getLevelChunk reads back.
                if (entry.getKey().sendToClient()) {
                    liveHeightmaps.put(entry.getKey().ordinal(), new HeightmapData(entry.getValue().getRawData()));
                }
            });
            heightmaps = liveHeightmaps;
        } else {
            heightmaps = stored.getHeightmaps();
        }

        Map blockEntities;
        // Block entities, shulker data and piston data are each taken live only when the chunk is
        // flagged loaded, and all three fall back to the stored column together.
        if (this.levelChunk.loaded) {
            Map liveBlockEntities = new HashMap<>();
            // Each block entity is saved as NBT with full metadata using the owner's registries.
            // The data is written into an unpooled Netty buffer and copied to a byte array, then
            // stored under BlockPos.asLong together with the registry id of its type.
            this.levelChunk.getBlockEntities().forEach((blockPos, blockEntity) -> {
                ClientCallback entityCallback = this.owner.getCallback();
                if (entityCallback != null) {
                    // The callback's onChanged fires once per block entity in this pass. The
                    // shulker and piston passes fire it again, so with a callback present each
                    // block entity causes three onChanged calls per sync.
                    entityCallback.onChanged();
                }
                FriendlyByteBuf blob = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    blob.writeNbt(blockEntity.saveWithFullMetadata(this.owner.registryAccess()));
                    byte[] blobData = new byte[blob.readableBytes()];
                    blob.readBytes(blobData);
                    liveBlockEntities.put(blockPos.asLong(), new PendingBlockEntity(
                            BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString(), blobData));
                } finally {
                    // Runs in finally so the buffer is released even when saving or writing the
                    // NBT throws.
                    blob.release();
                }
            });
            blockEntities = liveBlockEntities;
        } else {
            blockEntities = stored.pendingBlockEntities();
        }

        Map shulkers;
        if (this.levelChunk.loaded) {
            Map shulkerMap = new HashMap<>();
            // A second pass over the same block-entity map. Only shulker boxes add entries here,
            // and every other entity just triggers the callback.
            this.levelChunk.getBlockEntities().forEach((blockPos, blockEntity) -> {
                ClientCallback entityCallback = this.owner.getCallback();
                check: {
                    if (entityCallback != null) {
                        entityCallback.onChanged();
                        if (linkedInt0() != 0) {
                            break check;
                        }
                    }
                    while (true) {
                        if (linkedInt3() == 0) {
                            break;
                        }
                    }
                }
                if (blockEntity instanceof ShulkerBoxBlockEntity) {
                    if (linkedInt3() == 0) {
                        while (true) {
                            if (linkedInt1() == 0) {
                                break;
                            }
                        }
                    }
                    // The capture receives the block state at the same position from the live
                    // chunk. A null result leaves that position out of the map.
                    ShulkerData data = ShulkerStateCodec.captureState(
                            (ShulkerBoxBlockEntity) blockEntity,
                            this.levelChunk.getBlockState(blockPos));
                    if (data != null) {
                        if (linkedInt2() == 0) {
                            while (true) {
                                if (linkedInt0() == 0) {
                                    break;
                                }
                            }
                        }
                        shulkerMap.put(blockPos.asLong(), data);
                        if (linkedInt2() != 0) {
                            return;
                        }
                    }
                    while (true) {
                        if (linkedInt1() == 0) {
                            break;
                        }
                    }
                    return;
                }
            });
            shulkers = shulkerMap;
        } else {
            shulkers = stored.shulkerData();
        }

        Map pistons;
        if (this.levelChunk.loaded) {
            Map pistonMap = new HashMap<>();
            // A third pass over the same map. Only PistonMovingBlockEntity instances are recorded,
            // keyed by packed position.
            this.levelChunk.getBlockEntities().forEach((blockPos, blockEntity) -> {
                ClientCallback entityCallback = this.owner.getCallback();
                check: {
                    if (entityCallback != null) {
                        if (linkedInt0() == 0) {
                            while (true) {
                                if (linkedInt1() == 0) {
                                    break;
                                }
                            }
                        }
                        entityCallback.onChanged();
                        if (linkedInt3() != 0) {
                            break check;
                        }
                    }
                    while (true) {
                        if (linkedInt2() == 0) {
                            break;
                        }
                    }
                }
                if (blockEntity instanceof PistonMovingBlockEntity) {
                    if (linkedInt2() == 0) {
                        while (true) {
                            if (linkedInt1() == 0) {
                                break;
                            }
                        }
                    }
                    PistonMovingBlockEntity piston = (PistonMovingBlockEntity) blockEntity;
                    // PistonStateAccessor reads the state with the owner and position as context.
                    // The result is stored without a null check, unlike the shulker pass.
                    pistonMap.put(blockPos.asLong(), PistonStateAccessor.readState(piston, this.owner, blockPos));
                    if (linkedInt3() != 0) {
                        return;
                    }
                }
                while (true) {
                    if (linkedInt0() == 0) {
                        break;
                    }
                }
            });
            pistons = pistonMap;
        } else {
            pistons = stored.pistonData();
        }

        // nothing to send when the rebuilt column matches the stored one
        check: {
            // The checks run in order: sections, heightmaps, block entities, shulkers, pistons.
            // Any mismatch falls through to build and store a new column.
            if (sections.equals(stored.getSections()) && heightmaps.equals(stored.getHeightmaps())) {
                if (linkedInt2() == 0) {
                    while (true) {
                        if (linkedInt2() == 0) {
                            break;
                        }
                    }
                }
                if (blockEntities.equals(stored.pendingBlockEntities()) && shulkers.equals(stored.shulkerData())) {
                    if (linkedInt1() == 0) {
                        while (true) {
                            if (linkedInt3() == 0) {
                                break;
                            }
                        }
                    }
                    if (pistons.equals(stored.pistonData())) {
                        return;
                    }
                    if (linkedInt0() != 0) {
                        break check;
                    }
                }
            }
            while (true) {
                if (linkedInt3() == 0) {
                    break;
                }
            }
        }

        // The rebuilt column carries the original chunkData along with the five freshly chosen
        // parts.
        ChunkColumn rebuilt = new ChunkColumn(
                this.chunkData, sections, heightmaps, blockEntities, shulkers, pistons, this.owner.getCallback()
        );

        // Stores the column with the owner's current callback. After this, later syncs compare
        // against this column as their baseline.
        this.owner.context.tickRate.putChunk(rebuilt, this.owner.getCallback());
    }

    /**
     * Forwards to onChanged when the owner has a callback and does nothing otherwise.
     */
    final void notifyChanged() {
        final ClientCallback callback = this.owner.getCallback();
        if (callback != null) {
            if (linkedInt0() == 0) {
                while (true) {
                    if (linkedInt1() == 0) {
                        break;
                    }
                }
            }
            callback.onChanged();
            if (linkedInt3() != 0) {
                return;
            }
        }
        while (true) {
            if (linkedInt2() == 0) {
                break;
            }
        }
    }

    // Constants resolved once through BootstrapHost.a and cached in LinkageCell.cells.
    private static int linkedInt0() {
        // Uses slot 0. The first caller links the value. LinkageCell.keep installs it with
        // compareAndSet, so when threads race, the first cell stored wins and every caller returns
        // that one.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "a", int.class, -3140906156323257605L,
                        1114272812), null);
            } catch (LinkageError e) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                cell = LinkageCell.keep(0, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt1() {
        // Uses slot 2 and follows the same pattern as linkedInt0. Slot 1 belongs to linkHandle.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "c", int.class, 7429086242495977130L,
                        691632099), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt2() {
        // Uses slot 3. Because the failure is cached here too, a broken link makes every branch
        // test that uses this value throw.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "b", int.class, -5922580692140052387L,
                        938851172), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt3() {
        // Uses slot 4 with the same pattern.
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "d", int.class, -6057998865970315416L,
                        -1259019624), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt4() {
        // Uses slot 5. Its value is the shift applied to chunk X in hasFluidInSection.
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "d", int.class, -5705490624417210969L,
                        152895734), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt5() {
        // Uses slot 6. Its value is the shift applied to sectionY in hasFluidInSection.
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "a", int.class, 114261910983759781L,
                        -1442416057), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt6() {
        // Uses slot 7. Its value is the shift applied to chunk Z in hasFluidInSection.
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "b", int.class, 3258776937854911443L,
                        -1412181026), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt7() {
        // Uses slot 8. Its value is the X extent added to the box origin.
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "c", int.class, -4541190219650686661L,
                        964287414), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(8, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt8() {
        // Uses slot 9. Its value is the Y extent added to the box origin.
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "d", int.class, -122006935644026706L,
                        -1116663668), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(9, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int linkedInt9() {
        // Uses slot 10, the highest index of the 11-slot array.
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10,
                        LinkageCell.constant(linkHandle(), MethodHandles.lookup(), "a", int.class, 8496491783396137667L,
                        1636294346), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(10, null, e);
            }
        }
        return (int) cell.get();
    }

    /**
     * Resolves and caches in slot 1 the static BootstrapHost.a handle that every constant lookup
     * passes to LinkageCell.constant.
     */
    private static MethodHandle linkHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to the matching LinkageError so that callers
                // only ever see one kind of failure.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments each linkedInt passes: a lookup, a name, the target class, a long
        // and an int, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. The shared array gives one
     * cell per slot, 0 through 10.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static LinkageCell keep(int cell, Object value, LinkageError linkageError) {
            // Installs the new cell only if the slot is still empty, then returns whatever the
            // slot holds, which may be another thread's cell.
            cells.compareAndSet(cell, null, new LinkageCell(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // Throws the stored error on every call, so a failed slot never yields a value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects handles with fewer than two parameters or without Lookup as the first
                // parameter.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of the requested class.
                // For int.class an Integer result is unboxed and boxed again on return. A result
                // of another type raises ClassCastException, which is wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as-is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause if it has one, and the exception
            // itself otherwise.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Rethrows any throwable without declaring it. Because of erasure the cast to T is
         * unchecked, so checked exceptions escape as-is and the declared return value is never
         * produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
