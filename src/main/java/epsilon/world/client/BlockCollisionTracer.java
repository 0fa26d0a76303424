/*
 * Decides whether a collidable block overlaps a query box near a base position, answering UNKNOWN,
 * FREE or COLLIDES. traceBlockCollision builds the box from the base position's X and Z and the
 * player box's Y, widens it by a margin, and turns it into integer cell bounds through
 * BlockCollisions. It then lets TickRateMath.classifyReach settle the easy cases before walking
 * chunk columns and their sections cell by cell. Each margin, span, shift, mask and flag comes
 * from a private accessor that resolves it once through a bootstrap handle on BootstrapHost. The
 * accessor caches the value, or the LinkageError, in a LinkageCell slot that all later calls
 * share.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.BlockStateSource;
import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.ClientCallback;
import ac.epsilon.DimensionData;
import ac.epsilon.TickRateMath;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated; each
 * accessor below owns one fixed slot in LinkageCell.cells.
 */
final class BlockCollisionTracer {

    private BlockCollisionTracer() {}

    /**
     * Scans the blocks around the given position for one whose cell overlaps the expanded query box.
     */
    static CollisionResult traceBlockCollision(
            TickRateMath math,
            BlockStateSource blocks,
            BlockPos basePos,
            AABB playerBox,
            ClientCallback callback) {
        // A null world skips all work, and the method ends with UNKNOWN at its final return.
        DimensionData dim = math.getWorld();
        if (dim != null) {
            if (zeroGuardA() == 0) {
                while (zeroGuardB() != 0) {
                }
            }
            // Only a non-debug world is scanned; in a debug world the method ends with UNKNOWN on
            // either path below.
            if (!dim.isDebug()) {
                // The margin widens the box on every side, and the min/max pairs keep each lower
                // bound at or below its upper bound even if a span or the margin is negative. For
                // example, with base X 10, margin e and span s, queryMinX is min(10 - e, 10 + s +
                // e), which is 10 - e whenever s + 2e is not negative.
                double eps = epsilonMargin();
                double queryMinX = Math.min(basePos.getX() - eps, basePos.getX() + spanX() + eps);
                double queryMaxX = Math.max(basePos.getX() - eps, basePos.getX() + spanY() + eps);
                // The vertical range comes from the player box rather than from the base position.
                double queryMinY = Math.min(playerBox.minY - eps, playerBox.maxY + eps);
                double queryMaxY = Math.max(playerBox.minY - eps, playerBox.maxY + eps);
                double queryMinZ = Math.min(basePos.getZ() - eps, basePos.getZ() + spanZ() + eps);
                double queryMaxZ = Math.max(basePos.getZ() - eps, basePos.getZ() + spanZ2() + eps);
                // These are outer cell indices: every loop below starts at min + 1 and stops
                // before max, so only cells strictly between each pair are visited, and a pair
                // that differs by one or less visits nothing on that axis.
                int minX = BlockCollisions.minIndex(queryMinX);
                int maxX = BlockCollisions.maxIndex(queryMaxX);
                int minY = BlockCollisions.minIndex(queryMinY);
                int maxY = BlockCollisions.maxIndex(queryMaxY);
                int minZ = BlockCollisions.minIndex(queryMinZ);
                int maxZ = BlockCollisions.maxIndex(queryMaxZ);
                // UNLOADED ends the trace as UNKNOWN and EMPTY ends it as FREE; every other result
                // falls through to the per-cell scan.
                switch (math.classifyReach(blocks, classifyArgA(), classifyArgB(),
                        minX, maxX, minY, maxY, minZ, maxZ, callback)) {
                    case UNLOADED -> {
                        return CollisionResult.UNKNOWN;
                    }
                    case EMPTY -> {
                        return CollisionResult.FREE;
                    }
                    default -> { }
                }
                // Subtracting the world's minimum Y makes section indices count up from the bottom
                // of the world, so negative heights still map to index 0 or higher; a cell 20
                // blocks above the minimum with shift k lands in section 20 >> k.
                int minBuildHeight = dim.minY();
                // Z is outermost and X next, so each column is fetched once per (x, z) pair and
                // the inner Y loop reuses its section list.
                for (int bz = minZ + 1; bz < maxZ; bz++) {
                    for (int bx = minX + 1; bx < maxX; bx++) {
                        // A column that getChunk returns as null is skipped, so a missing column
                        // inside the range counts as free instead of failing the trace.
                        ChunkColumn column = math.getChunk(bx >> sectionShiftX(), bz >> sectionShiftZ());
                        if (column == null) {
                            continue;
                        }
                        List<LevelChunkSection2> sections = column.getSections();
                        for (int by = minY + 1; by < maxY; by++) {
                            int secIndex = (by - minBuildHeight) >> sectionShiftY();
                            // Heights outside the column's section list are skipped, which also
                            // keeps sections.get within range.
                            if (secIndex < 0 || secIndex >= sections.size()) {
                                continue;
                            }
                            // The callback is optional; it is told of one access per in-range
                            // cell, before the block is read, whether or not that cell later
                            // matters.
                            if (callback != null) {
                                callback.recordAccess(1);
                            }
                            // The position checker sees every in-range cell before its palette
                            // lookup, including cells that are skipped afterwards.
                            BlockVisitor.visit(math.getPositionChecker(), bx, by, bz);
                            LevelChunkSection2 section = sections.get(secIndex);
                            // Masking turns world coordinates into section-local ones for the
                            // palette lookup.
                            int paletteIdx = section.getPaletteIndex(bx & blockMaskX(), by & blockMaskY(), bz & blockMaskZ());
                            // A cell whose palette entry lacks the flag bits is ignored without
                            // its state being looked at.
                            if (!blocks.hasFlag(paletteIdx, flagMask())) {
                                continue;
                            }
                            // A flagged state that is not collidable stops the whole trace with
                            // UNKNOWN rather than skipping just that cell.
                            if (!blocks.isCollidable(blocks.stateAt(paletteIdx))) {
                                return CollisionResult.UNKNOWN;
                            }
                            // The comparisons are strict, so a box that only touches a cell face
                            // does not count; the first overlapping cell ends the scan.
                            if (queryMinX < bx + spanZ() && queryMaxX > bx
                                    && queryMinY < by + spanY() && queryMaxY > by
                                    && queryMinZ < bz + spanZ2() && queryMaxZ > bz) {
                                return CollisionResult.COLLIDES;
                            }
                        }
                    }
                }
                return CollisionResult.FREE;
            }
            if (unreachableFlag() != 0) {
                return CollisionResult.UNKNOWN;
            }
        }
        while (spinGuard() != 0) { }
        return CollisionResult.UNKNOWN;
    }

    /**
     * Resolves slot 0 on first use: constant calls the shared bootstrap with a lookup, an empty
     * name, the wanted type and two numbers, and keep stores the result. A LinkageError is stored
     * instead of a value, so get rethrows it on every later call rather than retrying.
     */
    private static int zeroGuardA() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 565162730361755539L, 1471812665), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the bootstrap method on BootstrapHost once and caches it in slot 1 for every accessor
     * here; failure turns a ReflectiveOperationException into a LinkageError so it can be cached
     * and rethrown unchecked.
     */
    private static MethodHandle numberBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic succeeds only if BootstrapHost declares a static method with exactly this
     * signature.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int zeroGuardB() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3592670961906872920L, -916258024), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Passing double.class makes constant convert the bootstrap result to double; a result of
     * another type fails with BootstrapMethodError, which is cached like any LinkageError.
     */
    private static double epsilonMargin() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -8191302643608408002L, 2051749576), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slots 4 to 7 hold the spans added to base and cell coordinates in traceBlockCollision.
     */
    private static double spanX() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -9114113861492675241L, 431454157), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double spanY() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 7882320888046508889L, -1087906047), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double spanZ() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 2786422704564390863L, 1273747631), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double spanZ2() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -6707155880994759520L, -1753018385), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slots 8 and 9 hold the two numbers passed straight to classifyReach.
     */
    private static int classifyArgA() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1704131440218355786L, -1106356812), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int classifyArgB() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3264853442082904454L, -975934496), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slots 10 to 12 hold the shifts from block coordinates to column and section indices.
     */
    private static int sectionShiftX() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2778343896638419600L, 302953406), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sectionShiftZ() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -9197898581435823094L, -946726968), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sectionShiftY() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -767891558449326650L, -1485089169), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slots 13 to 15 hold the masks giving section-local coordinates.
     */
    private static int blockMaskX() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6800666441949335564L, 379963284), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int blockMaskY() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 68601513593167945L, 1600379388), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int blockMaskZ() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3824732462039472559L, 1891986532), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 16 holds the bits a palette entry needs before its state is checked.
     */
    private static int flagMask() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4064734955996099803L, -550803558), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Read only on the debug-world path of traceBlockCollision.
     */
    private static int unreachableFlag() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 7669721880233749045L, -1288469908), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 18 is the highest index; cells has 19 entries, so a new accessor needs the next slot
     * and a larger array.
     */
    private static int spinGuard() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -5194089676793355572L, 1362739385), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches lazily resolved constants and bootstrap handles, or the error raised while resolving them. */
    private static final class LinkageCell {
        /**
         * One entry per accessor slot, null until first resolved; the atomic array lets threads
         * resolve slots without locking.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race the first stored cell
            // wins, and returning cells.get hands every caller that winner rather than its own
            // copy.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holds either a value or an error; a cached error is thrown on every call, so a
         * failed resolution stays failed for the life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap whose first parameter is not a Lookup, invokes it, and passes the
         * result through an identity handle of the class in args[2], which converts it or throws.
         * Errors pass through unchanged; other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that already is a LinkageError is returned as is; otherwise each reflective
         * exception type gets its matching error, anything else an IncompatibleClassChangeError,
         * with the original cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
