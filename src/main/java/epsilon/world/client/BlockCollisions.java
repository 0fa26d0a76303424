/*
 * Finds the block collision shapes that overlap an axis-aligned box, reading block data from
 * per-chunk lists of sections. collectBlockShapes turns the box into padded integer block bounds
 * with minIndex and maxIndex, and loads one section list per chunk column. It then asks
 * scanSections whether any section could collide and how far to scan, walks the blocks, filters
 * them by state flags, by their position on the box's edges and by an optional BlockVisitor
 * override, and passes each hit to a caller-supplied collector. All numeric constants and masks
 * come from private accessors that resolve a value once through a bootstrap method handle and keep
 * it in ConstantLinkage's shared atomic array. accountVolume reports an estimated cell count to a
 * callback, and closestPos picks the block position nearest a point.
 */
package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.BlockStateSource;
import ac.epsilon.BlockVisitor;
import ac.epsilon.BlockOutOfRangeException;
import ac.epsilon.TickRateMath;
import ac.epsilon.ScanExtent;
import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
final class BlockCollisions {
    private BlockCollisions() {
    }

    /**
     * Lowest block index to scan for a box that starts at start: the padded coordinate is floored
     * and one more block is added below, so blocks just outside the box are still visited. For
     * example, with start 3.2 and a padding that keeps 3.2 minus it at or above 3, the result is 3
     * - 1 = 2.
     */
    static int minIndex(double start) {
        return Mth.floor(start - minPadding()) - 1;
    }

    /**
     * Highest block index to scan for a box that ends at end, mirroring minIndex: the padded end
     * is floored and one block is added above. For end 5.5 with a padding that keeps the sum below
     * 6, the result is 5 + 1 = 6.
     */
    static int maxIndex(double end) {
        return Mth.floor(end + maxPadding()) + 1;
    }

    /**
     * Adds to the callback the number of block cells in the padded scan box, less volumeOffset().
     * The (long) cast on the first factor makes the whole product long arithmetic, so large boxes
     * don't overflow int. For indices 2..5 on every axis the product is 4 * 4 * 4 = 64 before the
     * offset is taken.
     */
    static void accountVolume(ClientCallback callback, AABB boundingBox) {
        // A null callback records nothing.
        if (callback == null) {
            if (flowKey() == 0) {
                while (true) {
                    if (flowSeed() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        callback.addEstimate(
                (long) (maxIndex(boundingBox.maxX) - minIndex(boundingBox.minX) + 1)
                        * (maxIndex(boundingBox.maxY) - minIndex(boundingBox.minY) + 1)
                        * (maxIndex(boundingBox.maxZ) - minIndex(boundingBox.minZ) + 1)
                        - volumeOffset());
    }

    /**
     * Returns null when a chunk column is missing or a scanned state carries a bit of the query's
     * abort mask. Returns an empty list when nothing collides; otherwise it returns the
     * collector's results in z, then y, then x order. Throws BlockOutOfRangeException when a
     * position overridden by the block visitor collides under either its stored state or its
     * overridden state.
     */
    static List collectBlockShapes(CollisionQuery query, BlockStateSource blocks, ChunkView2 chunks, int bottomY, AABB boundingBox, BiFunction collector) {
        // The abort mask is read once and tested against each scanned state's flags below.
        int abortMask = query.abortMask;
        // Padded integer bounds on each axis; all later index work is in whole blocks within these
        // inclusive ranges.
        int minX = BlockCollisions.minIndex(boundingBox.minX);
        int maxX = BlockCollisions.maxIndex(boundingBox.maxX);
        int minY = BlockCollisions.minIndex(boundingBox.minY);
        int maxY = BlockCollisions.maxIndex(boundingBox.maxY);
        int minZ = BlockCollisions.minIndex(boundingBox.minZ);
        int maxZ = BlockCollisions.maxIndex(boundingBox.maxZ);
        // Chunk coordinates come from arithmetic right shifts, so negative block coordinates round
        // toward negative infinity rather than toward zero.
        int firstChunkX = minX >> shiftBits();
        int firstChunkZ = minZ >> sectionBits();
        int chunksX = (maxX >> chunkBits()) - firstChunkX + 1;
        // One slot per chunk column in the padded range, stored row by row with X varying fastest.
        // For example, chunksX 2 and three chunk rows give 6 slots, and slot 4 is x offset 4 % 2 =
        // 0, z offset 4 / 2 = 2.
        List[] columns = new List[chunksX * ((maxZ >> cellBits()) - firstChunkZ + 1)];
        for (int i = 0; i < columns.length; ++i) {
            columns[i] = chunks.getSectionDataAt(firstChunkX + i % chunksX, firstChunkZ + i / chunksX);
            // A missing column ends the query with null rather than an empty list, so callers can
            // tell "data not loaded" from "no collisions".
            if (columns[i] == null) {
                return null;
            }
        }
        // The visitor and callback come from the chunk view and may each be null; every use below
        // checks for that.
        BlockVisitor blockVisitor = chunks.getBlockAccess();
        ClientCallback callback = chunks.getCallback();
        // NONE means no section can contribute, so the empty list is returned at once; FULL and
        // INTERIOR choose the scan margin below.
        ScanExtent extent = BlockCollisions.scanSections(query, blocks, columns, bottomY, blockVisitor, callback, minX, maxX, minY, maxY, minZ, maxZ);
        if (extent == ScanExtent.NONE) {
            if (flowMask() == 0) {
                while (true) {
                    if (flowSeed() == 0) {
                        break;
                    }
                }
            }
            return List.of();
        }
        List shapes = null;
        BlockPos.MutableBlockPos mutableBlockPos = null;
        VoxelShape boxShape = null;
        int margin;
        select: {
            if (extent == ScanExtent.FULL) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowKey() == 0) {
                            break;
                        }
                    }
                }
                // Margin 0 scans the whole padded range, including its outermost layer of blocks.
                margin = 0;
            } else {
                // Margin 1 drops the outermost padded layer on each side; for minX 2 and maxX 7, x
                // then runs from 3 to 6.
                margin = 1;
                if (flowGate() != 0) {
                    break select;
                }
            }
            while (true) {
                if (flowMask() == 0) {
                    break;
                }
            }
        }
        for (int z = minZ + margin; z <= maxZ - margin; ++z) {
            // Offset that turns an absolute chunk x into a slot index for this z row. For example,
            // with firstChunkX -1 and chunksX 2, row 1 gives rowBase 1 * 2 + 1 = 3, so chunk x -1
            // maps to slot 2 and chunk x 0 maps to slot 3.
            int rowBase = ((z >> chunkBits()) - firstChunkZ) * chunksX - firstChunkX;
            for (int y = minY + margin; y <= maxY - margin; ++y) {
                // The section index is measured from bottomY; a y below bottomY gives a negative
                // index, and the range check next turns that into a null section.
                int sectionIndex = y - bottomY >> sectionBits();
                int chunkX = firstChunkX;
                // Each row starts in its first chunk column; the section is looked up again only
                // when x crosses into the next column.
                List column = columns[rowBase + chunkX];
                // A section index outside the column's list leaves section null, and every block
                // in it is skipped further down.
                LevelChunkSection2 section = sectionIndex >= 0 && sectionIndex < column.size() ? (LevelChunkSection2) column.get(sectionIndex) : null;
                for (int x = minX + margin; x <= maxX - margin; ++x) {
                    // number of bounding faces this block lies on
                    int edges = (x != minX && x != maxX ? 0 : 1) + (y != minY && y != maxY ? 0 : 1)
                            + (z != minZ && z != maxZ ? 0 : 1);
                    // Blocks whose edge count equals cornerEdges() are skipped before being
                    // counted; every block after this point adds one check to the callback.
                    if (edges == cornerEdges()) continue;
                    if (callback != null) {
                        callback.addChecks(1);
                    }
                    // On crossing a chunk boundary in x, the same sectionIndex is read from the
                    // new column's list, with the same bounds check.
                    if ((x >> chunkBits()) != chunkX) {
                        chunkX = x >> shiftBits();
                        List nextColumn = columns[rowBase + chunkX];
                        section = sectionIndex >= 0 && sectionIndex < nextColumn.size() ? (LevelChunkSection2) nextColumn.get(sectionIndex) : null;
                    }
                    if (section == null) continue;
                    // The palette index is read with local coordinates, which come from masking
                    // the block coordinates.
                    int stateId = section.getPaletteIndex(x & localMaskX(), y & localMaskY(), z & localMaskZ());
                    // For a position the visitor overrides, only the collision test decides the
                    // outcome. If neither the stored state nor the overridden state collides, the
                    // block is skipped. If either one collides, the packed position is thrown, so
                    // an overridden block is never added to the shape list.
                    if (blockVisitor != null) {
                        long packed = TickRateMath.pack(x, y, z);
                        if (blockVisitor.contains(packed)) {
                            if (!BlockCollisions.collidesWithState(query, blocks, stateId, edges, boundingBox, x, y, z) && !BlockCollisions.collidesWithState(query, blocks, blockVisitor.getState(packed), edges, boundingBox, x, y, z)) continue;
                            throw new BlockOutOfRangeException(packed);
                        }
                    }
                    // State flags settle most blocks without building a shape: a restricted query
                    // drops states without the edgeMarker() bit, and states with neither the solid
                    // bit nor an abort bit are dropped.
                    int flags = blocks.flags(stateId);
                    if (query.restricted && (flags & edgeMarker()) == 0) continue;
                    if ((flags & (solidFlag() | abortMask)) == 0) continue;
                    // Any abort bit ends the whole query with null, discarding any shapes already
                    // collected.
                    if ((flags & abortMask) != 0) {
                        return null;
                    }
                    // Blocks on the boundary are dropped when their edge count equals
                    // edgeMarker(), or when they lie on exactly one edge and their flags lack the
                    // sectionBits() bit.
                    if (edges == edgeMarker() || edges == 1 && (flags & sectionBits()) == 0) continue;
                    // One mutable position is allocated lazily and reused for every hit. The
                    // collector receives that same instance each time, and it is overwritten for
                    // the next block.
                    if (mutableBlockPos == null) {
                        mutableBlockPos = new BlockPos.MutableBlockPos();
                    }
                    mutableBlockPos.set(x, y, z);
                    // The shape is taken with an empty block getter, so it depends only on the
                    // block state and its position, not on neighbouring blocks.
                    VoxelShape collisionShape = section.getBlockState(x & localMaskX(), y & localMaskY(), z & localMaskZ()).getCollisionShape(EmptyBlockGetter.INSTANCE, mutableBlockPos);
                    VoxelShape voxelShape;
                    // Identity check against the shared full-cube shape: a full block needs only a
                    // plain box intersection, with no voxel join.
                    if (collisionShape == Shapes.block()) {
                        if (!boundingBox.intersects(x, y, z, x + fullWidth(), y + fullHeight(), z + fullDepth())) continue;
                        voxelShape = collisionShape.move(mutableBlockPos);
                    } else {
                        voxelShape = collisionShape.move(mutableBlockPos);
                        if (boxShape == null) {
                            // The box's voxel shape is built at most once per call, and only if a
                            // non-cube shape is actually met.
                            boxShape = Shapes.create(boundingBox);
                        }
                        // Empty shapes, and shapes whose AND-join with the box is empty, don't
                        // touch the box.
                        if (voxelShape.isEmpty() || !Shapes.joinIsNotEmpty(voxelShape, boxShape, BooleanOp.AND)) continue;
                    }
                    if (shapes == null) {
                        // The list is created only on the first hit, so a query with no hits
                        // allocates nothing and returns List.of().
                        shapes = new ArrayList<>(listCapacity());
                    }
                    // The collector maps the reused position and the moved shape to the element
                    // that is stored.
                    shapes.add(collector.apply(mutableBlockPos, voxelShape));
                }
            }
        }
        List result;
        // With no hits the result is an immutable empty list; otherwise it is the mutable list
        // that was filled above.
        if (shapes == null) {
            if (flowSeed() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
            }
            result = List.of();
        } else {
            result = shapes;
            if (flowGate() != 0) {
                return result;
            }
        }
        while (true) {
            if (flowGate() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Decides from section summaries how much block-level scanning collectBlockShapes needs. It
     * returns FULL when the visitor overrides something in range, when a section's flags share the
     * lowest abort bit, or when a section's detailed occlusion check succeeds. It returns INTERIOR
     * when a section inside the shrunken box has the collide flag, and NONE otherwise. Each
     * summary looked at adds one section check to the callback, and each detailed check adds
     * another.
     */
    private static ScanExtent scanSections(CollisionQuery query, BlockStateSource blocks, List[] columns, int bottomY, BlockVisitor blockVisitor, ClientCallback callback, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        if (blockVisitor != null) {
            if (flowKey() == 0) {
                while (true) {
                    if (flowKey() == 0) {
                        break;
                    }
                }
            }
            // Any override inside the padded range forces a FULL scan, so that collectBlockShapes
            // meets every overridden position.
            if (blockVisitor.containsAny(minX, maxX, minY, maxY, minZ, maxZ)) {
                if (flowMask() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                return ScanExtent.FULL;
            }
        }
        int stateMask;
        select: {
            // Restricted queries pass restrictedMask() to the occlusion check, and other queries
            // pass cellBits().
            if (query.restricted) {
                if (flowKey() == 0) {
                    while (true) {
                        if (flowMask() == 0) {
                            break;
                        }
                    }
                }
                stateMask = restrictedMask();
            } else {
                stateMask = cellBits();
                if (flowGate() != 0) {
                    break select;
                }
            }
            while (true) {
                if (flowKey() == 0) {
                    break;
                }
            }
        }
        int firstChunkX = minX >> chunkBits();
        int firstChunkZ = minZ >> cellBits();
        int chunksX = (maxX >> shiftBits()) - firstChunkX + 1;
        // The inner section range covers only y from minY + 1 to maxY - 1, which matches the
        // blocks still scanned with margin 1.
        int innerMinSection = minY + 1 - bottomY >> sectionBits();
        int innerMaxSection = maxY - 1 - bottomY >> chunkBits();
        boolean interior = false;
        for (int i = 0; i < columns.length; ++i) {
            int chunkX = firstChunkX + i % chunksX;
            int chunkZ = firstChunkZ + i / chunksX;
            // A column is inner when its chunk coordinates lie within the box shrunk by one block
            // on each horizontal side.
            boolean innerColumn = chunkX >= minX + 1 >> cellBits()
                    && (chunkX <= maxX - 1 >> sectionBits() && chunkZ >= minZ + 1 >> shiftBits() && chunkZ <= maxZ - 1 >> chunkBits());
            // Local x and z bounds are clamped to this chunk: at least 0 at the low end and at
            // most the local mask at the high end.
            int localMinX = Math.max(minX - (chunkX << shiftBits()), 0);
            int localMaxX = Math.min(maxX - (chunkX << sectionBits()), localMaskY());
            int localMinZ = Math.max(minZ - (chunkZ << cellBits()), 0);
            int localMaxZ = Math.min(maxZ - (chunkZ << shiftBits()), localMaskX());
            List column = columns[i];
            // The last section is capped by the column's size, so sections beyond the list are
            // never read.
            int lastSection = Math.min(column.size() - 1, maxY - bottomY >> chunkBits());
            // The start index is clamped to 0, so a range that begins below bottomY starts at the
            // first section.
            for (int j = Math.max(0, minY - bottomY >> cellBits()); j <= lastSection; ++j) {
                RawSection summary = (RawSection) column.get(j);
                if (callback != null) {
                    callback.addSectionCheck();
                }
                // The section summary's flags are computed from the block state source before any
                // block is looked at.
                int flags = summary.computeFlags(blocks);
                // Only the lowest bit of the abort mask is tested at section level; a match forces
                // a FULL scan, so the block pass can find the aborting state.
                if ((flags & query.abortMask & 1) != 0) {
                    return ScanExtent.FULL;
                }
                // Sections flagged with the cellBits() bit get a detailed occlusion check, with
                // the y range clamped to this section's own local span.
                if ((flags & cellBits()) != 0) {
                    if (callback != null) {
                        callback.addSectionCheck();
                    }
                    int sectionY = bottomY + (j << sectionBits());
                    if (summary.isOccluded(blocks, stateMask, localMinX, localMaxX, Math.max(minY - sectionY, 0), Math.min(maxY - sectionY, localMaskY()), localMinZ, localMaxZ, callback)) {
                        return ScanExtent.FULL;
                    }
                }
                // Accumulates across all sections: one inner, collide-flagged section anywhere is
                // enough for INTERIOR.
                interior |= innerColumn && (j >= innerMinSection && j <= innerMaxSection && (flags & collideFlag()) != 0);
            }
        }
        ScanExtent extent;
        if (interior) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
            }
            extent = ScanExtent.INTERIOR;
        } else {
            extent = ScanExtent.NONE;
            if (flowSeed() != 0) {
                return extent;
            }
        }
        while (true) {
            if (flowSeed() == 0) {
                break;
            }
        }
        return extent;
    }

    /**
     * Tests one state at one position against the box, for the visitor-override path. It returns
     * true for any abort bit, or when the state's shape overlaps the box. It returns false for a
     * restricted query without the restrictedFlag() bit, for states with neither the collide bit
     * nor an abort bit, and for the edge cases below.
     */
    private static boolean collidesWithState(CollisionQuery query, BlockStateSource blocks, int stateId, int edges, AABB boundingBox, int x, int y, int z) {
        int flags = blocks.flags(stateId);
        if (query.restricted) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowKey() == 0) {
                        break;
                    }
                }
            }
            if ((flags & restrictedFlag()) == 0) {
                return false;
            }
        }
        if ((flags & (collideFlag() | query.abortMask)) == 0) {
            return false;
        }
        // An abort bit counts as a collision, so the caller throws for that position.
        if ((flags & query.abortMask) != 0) {
            if (flowKey() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        check: {
            // An edge count equal to listCapacity() never collides; with exactly one edge, states
            // lacking the chunkBits() flag bit don't collide either.
            if (edges != listCapacity()) {
                if (edges == 1) {
                    if (flowSeed() == 0) {
                        while (true) {
                            if (flowKey() == 0) {
                                break;
                            }
                        }
                    }
                    if ((flags & chunkBits()) == 0) {
                        if (flowSeed() != 0) {
                            return false;
                        }
                        break check;
                    }
                }
                // An immutable position is built here, because each call stands alone with no
                // reusable position.
                BlockPos blockPos = new BlockPos(x, y, z);
                VoxelShape collisionShape = Block.stateById(stateId).getCollisionShape(EmptyBlockGetter.INSTANCE, blockPos);
                // A full cube is tested with a plain box intersection, using the same identity
                // check against Shapes.block() as in collectBlockShapes.
                if (collisionShape == Shapes.block()) {
                    if (flowMask() == 0) {
                        while (true) {
                            if (flowKey() == 0) {
                                break;
                            }
                        }
                    }
                    return boundingBox.intersects(x, y, z, x + fullHeight(), y + fullDepth(), z + fullExtent());
                }
                VoxelShape voxelShape = collisionShape.move(blockPos);
                boolean collides;
                // The box's voxel shape is built on every call here; unlike collectBlockShapes,
                // nothing is cached between calls.
                if (!voxelShape.isEmpty() && Shapes.joinIsNotEmpty(voxelShape, Shapes.create(boundingBox), BooleanOp.AND)) {
                    collides = true;
                } else {
                    collides = false;
                    if (flowKey() != 0) {
                        return collides;
                    }
                }
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
                return collides;
            }
        }
        while (true) {
            if (flowGate() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Returns the position whose centre has the smallest squared distance to vec3d, or null when
     * the iterator is empty. A candidate is also taken when its distance equals the current best
     * and either none is chosen yet or the current choice compares lower. As a result, among equal
     * distances the position ranking highest in compareTo order is kept, whatever order they
     * arrive in.
     */
    static BlockPos closestPos(Iterator blockPosIterator, Vec3 vec3d) {
        BlockPos closest = null;
        // The search starts from maxDistance(), so only candidates at or below it can be chosen;
        // one exactly at it is taken only if nothing is chosen yet.
        double bestDistance = maxDistance();
        while (blockPosIterator.hasNext()) {
            BlockPos candidate = (BlockPos) blockPosIterator.next();
            double distance = candidate.distToCenterSqr(vec3d);
            // ties are decided by block position order
            if (!(distance < bestDistance) && (distance != bestDistance || closest != null && closest.compareTo(candidate) >= 0)) continue;
            closest = candidate;
            bestDistance = distance;
        }
        return closest;
    }

    /**
     * Reads cell 0 of the shared cache and resolves it on first use by passing the bootstrap
     * handle, a lookup, a name, the wanted type and two numbers to constant(). A LinkageError is
     * cached as well, so every later call rethrows that same error instead of trying again.
     */
    private static double minPadding() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 6462319108868450538L,
                        1671871118), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(0, null, e);
            }
        }
        // The cast unboxes the cached Object to the declared primitive type.
        return (double) linked.get();
    }

    /**
     * Cell 1 caches a handle to BootstrapHost's static method "a" with the type from
     * bootstrapType(). Every other accessor passes this handle to constant() when it is resolved.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage resolvedCallSites = ConstantLinkage.cells.get(1);
        if (resolvedCallSites == null) {
            try {
                resolvedCallSites = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError by
                // failure() and cached in the same way as a direct LinkageError.
                resolvedCallSites = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            }
            catch (LinkageError e) {
                resolvedCallSites = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) resolvedCallSites.get();
    }

    /**
     * The shape (Lookup, String, Class, long, int) returning Object matches the argument list each
     * accessor passes after the handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same lazy resolve-and-cache pattern as minPadding, on cell 2, for the upper padding that
     * maxIndex adds.
     */
    private static double maxPadding() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 5653529057410755091L,
                        2093476857), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(2, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 3 holds this int; every accessor below follows the same pattern on its own cell index,
     * from 4 through 26.
     */
    private static int flowKey() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2536048160451734526L,
                        -1303674018), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(3, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int flowSeed() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7210204966802331712L,
                        1084910183), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(4, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5 is resolved as a long and subtracted in accountVolume.
     */
    private static long volumeOffset() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 2594724985522416095L,
                        -1560390267), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(5, null, e);
            }
        }
        return (long) linked.get();
    }

    /**
     * The shift accessors here and below are used to turn block coordinates into chunk and section
     * indices; each is resolved independently in its own cell.
     */
    private static int shiftBits() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2809920274098379054L,
                        1253497643), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(6, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int sectionBits() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2363921249582955195L,
                        998976613), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(7, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int chunkBits() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 8681675580150617995L,
                        -1810453259), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(8, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int cellBits() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4856017096009917591L,
                        1145883791), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(9, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int flowMask() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1245106049492830869L,
                        1043523445), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(10, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int flowGate() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5047914143149652516L,
                        -38403903), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(11, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int cornerEdges() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7940975396569677415L,
                        515236018), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(12, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * The local mask accessors cut block coordinates down to positions within a section in
     * collectBlockShapes and scanSections.
     */
    private static int localMaskX() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(13,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5393485403412824967L,
                        -192267427), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(13, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int localMaskY() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(14,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4237635351845646334L,
                        -923769880), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(14, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int localMaskZ() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(15,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3150493868244062705L,
                        567418976), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(15, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int edgeMarker() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(16,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 417584308874818565L,
                        259993780), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(16, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int solidFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(17,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -251958169113849284L,
                        -1620190025), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(17, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * The double accessors on cells 18 to 20 and 25 give the far corner offsets for the full-cube
     * intersection tests.
     */
    private static double fullWidth() {
        ConstantLinkage linked = ConstantLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(18,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -8776811834810367152L,
                        -327751494), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(18, null, e);
            }
        }
        return (double) linked.get();
    }

    private static double fullHeight() {
        ConstantLinkage linked = ConstantLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(19,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1670361010449830797L,
                        -1328554343), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(19, null, e);
            }
        }
        return (double) linked.get();
    }

    private static double fullDepth() {
        ConstantLinkage linked = ConstantLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(20,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 5461271373743440387L,
                        -143325580), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(20, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 21 serves both as the initial capacity of the shape list and as an edge count tested in
     * collidesWithState.
     */
    private static int listCapacity() {
        ConstantLinkage linked = ConstantLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(21,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5064441551391497074L,
                        -138926405), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(21, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int restrictedMask() {
        ConstantLinkage linked = ConstantLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(22,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 714936302486820771L,
                        1458902951), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(22, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int collideFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(23,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7742370168267925128L,
                        -779027905), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(23, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int restrictedFlag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(24,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 2940139123503570571L,
                        1053820190), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(24, null, e);
            }
        }
        return (int) linked.get();
    }

    private static double fullExtent() {
        ConstantLinkage linked = ConstantLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(25,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -622776017857280360L,
                        -1181006400), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(25, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 26 holds the starting best distance that closestPos compares against.
     */
    private static double maxDistance() {
        ConstantLinkage linked = ConstantLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(26,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 2554860244145164318L,
                        186153573), null);
            }
            catch (LinkageError e) {
                linked = ConstantLinkage.keep(26, null, e);
            }
        }
        return (double) linked.get();
    }

    /**
     * A cache entry that holds either a resolved value or the LinkageError that resolving it
     * raised. The shared array has 27 cells, indexed 0 to 26, one per accessor in the outer class.
     */
    private static final class ConstantLinkage {
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(27);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, so when threads race the first
         * entry stored wins and every caller gets that same entry back.
         */
        static ConstantLinkage keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new ConstantLinkage(object, linkageError));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every read, so one failed resolution stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle and requires a CallSite whose target type equals the third
         * argument. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the handle takes at least two parameters with a Lookup first, then invokes
         * it with the arguments. The result goes through an identity handle for the requested type
         * (the third argument), so a result that can't be converted to that type fails and is
         * reported as a BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is.
         * Otherwise the exception type picks the error class, with IncompatibleClassChangeError as
         * the fallback, and the cause is set to the original cause, or to the exception itself
         * when it has none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Throws the given throwable through an unchecked cast to V, which lets checked exceptions
         * escape without a throws clause; the RuntimeException return type lets callers write
         * throw pass(t).
         */
        static <V extends Throwable> RuntimeException pass(Throwable throwable) throws V {
            throw (V) throwable;
        }
    }
}
