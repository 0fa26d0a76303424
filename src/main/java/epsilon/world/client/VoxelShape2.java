/*
 * Keeps, for one section, which cells hold values carrying each tracked flag mask, and answers
 * whether a box is occluded for a given mask. create builds a shape from scratch by recording the
 * cells of every palette value. combine derives a new shape from an older one by diffing flags
 * only at changed cells. Each part is either a short sorted cell list or a count array indexed by
 * a shifted cell, chosen by size against a linked limit. All masks, limits and shifts are fetched
 * once through a bootstrap method handle and cached in Linkage cells, so class initialization must
 * finish before any shape is built.
 */
package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.BlockStateSource;
import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Immutable per-section occupancy, with one part for each tracked flag mask.
 */
final class VoxelShape2 {

    // The tracked flag masks; part i of a shape belongs to axisMasks[i].
    static final int []axisMasks;

    /**
     * Resolved during class initialization ahead of the static block, since static initializers
     * run in textual order.
     */
    private static final int MIN_HISTOGRAM_CELLS = minHistogramCells();
    private static final int HISTOGRAM_LENGTH = histogramLength();

    /**
     * Union of every tracked mask; create uses it to skip palettes in which no value has any
     * tracked bit at all.
     */
    private static final int allAxesMask;

    // Shared empty part.
    private static final CellSet EMPTY_PART;
    /**
     * One EMPTY_PART per mask index, standing in for the parts of a null or EMPTY base in combine
     * so its part loop needs no null checks.
     */
    private static final CellSet []emptyParts;

    /**
     * Shared shape with null parts; combine returns it when every part ends with zero cells, and
     * its occludes answers only by whether the mask is tracked.
     */
    static final VoxelShape2 EMPTY;
    // lookupTable[set] carries axisBit() in the slot of every mask index contained in set.
    static final long []lookupTable;


    // parts[i] is the occupancy for axisMasks[i]; null => no cell occupied
    private final CellSet[] parts;

    static {
        // The array length and two of the slot indices are linked constants, so which slot holds
        // which mask is fixed once at class initialization.
        int[] masks = new int[maskCount()];
        masks[0] = firstMask();
        masks[1] = secondMask();
        masks[thirdIndex()] = maskCount();
        masks[fourthIndex()] = lastMask();
        axisMasks = masks;
        allAxesMask = Arrays.stream(axisMasks).reduce(0, (a, b) -> a | b);
        EMPTY_PART = CellSet.fromCells(new short[0]);
        emptyParts = new CellSet[axisMasks.length];
        EMPTY = new VoxelShape2(null);
        // One entry per subset of mask indices, so the table length is 1 << axisMasks.length; for
        // set 0b101 the entry is axisBit() | axisBit() << 2 * axisShift(), one bit for index 0 and
        // one for index 2.
        lookupTable = new long[1 << axisMasks.length];
        for (int set = 0; set < lookupTable.length; set++) {
            for (int axis = 0; axis < axisMasks.length; axis++) {
                if (((set >> axis) & 1) != 0) lookupTable[set] |= axisBit() << axisShift() * axis;
            }
        }
        // Every slot shares the single EMPTY_PART instance.
        Arrays.fill(emptyParts, EMPTY_PART);
    }

    /**
     * Stores the array as given; create and combine pass freshly built arrays, and null marks the
     * EMPTY shape.
     */
    private VoxelShape2(CellSet[] parts) {
        this.parts = parts;
    }

    /**
     * Builds the shape for a palette, or {@code null} if no value of the palette carries any tracked flag.
     */
    static VoxelShape2 create(PaletteSnapshot palette, BlockStateSource source, ClientCallback callback) {
        // Returns null rather than EMPTY when nothing in the palette is tracked, so callers see
        // both a null shape and EMPTY.
        if (!palette.containsAny(source, allAxesMask)) {
            return null;
        }

        // Recording phase: expand each value to its tracked flag indices and record its cells per flag.
        RunRecorder runs = new RunRecorder();
        // Each value's raw flags become a bit set of mask indices: a value whose flags overlap
        // axisMasks[0] and axisMasks[2] maps to 0b101. Overlap, not equality, decides membership
        // here.
        palette.forEachValue(id -> {
            int mask = source.flags(id);
            int flags = 0;
            for (int i = 0; i < axisMasks.length; i++) {
                if ((mask & axisMasks[i]) != 0) {
                    flags |= 1 << i;
                }
            }
            return flags;
        }, runs);
        // The callback gets runs.count once per build, after recording and before compaction.
        if (callback != null) callback.addCells(runs.count);

        // Compaction phase: pick a histogram (large) or a cell list (small) for each part.
        CellSet[] shapeParts = new CellSet[axisMasks.length];
        for (int i = 0; i < axisMasks.length; i++) {
            int n = runs.extractField(i);
            // A part with more than cellListLimit() cells becomes a count array, a part with none
            // shares EMPTY_PART, and anything else keeps a trimmed copy of its first n recorded
            // cells.
            shapeParts[i] = n > cellListLimit() ? CellSet.fromCounts(runs.extractColumn(i))
                 : n == 0                       ? EMPTY_PART
                 : CellSet.fromCells(Arrays.copyOf(runs.slots[i], n));
        }
        return new VoxelShape2(shapeParts);
    }

    /**
     * Derives a shape from {@code base} by applying the cells set in {@code materializedBits}, comparing their flags
     * in {@code original} and {@code palette}. Returns {@code null} if a histogram part would keep too few cells.
     */
    static VoxelShape2 combine(VoxelShape2 base, long[] materializedBits, PaletteSnapshot original, PaletteSnapshot palette, BlockStateSource source, ClientCallback callback) {
        // A missing base, or EMPTY with its null parts, is read as all-empty parts, so every cell
        // whose new value is tracked then counts as an addition.
        final CellSet[] baseParts = base != null && base.parts != null ? base.parts : emptyParts;
        int changed = 0;
        // changed is the number of cells to inspect; a cell lands in at most one scratch list per
        // part, so arrays of this size cannot overflow.
        for (long bits : materializedBits) changed += Long.bitCount(bits);
        if (callback != null) callback.addCells(changed);

        // Only cells whose flag changed can alter that axis part.
        short[][] addScratch = new short[axisMasks.length][];
        short[][] removeScratch = new short[axisMasks.length][];
        int[] addedByPart = new int[axisMasks.length];
        int[] removedByPart = new int[axisMasks.length];

        for (int word = 0; word < materializedBits.length; word++) {
            long bits = materializedBits[word];
            while (bits != emptyWord()) {
                // The cell index joins the word number with the bit position; words are scanned in
                // array order and each from its lowest set bit, the order mergeSorted expects the
                // scratch lists in.
                int index = (word << wordShift()) | Long.numberOfTrailingZeros(bits);
                // Old and new flags are turned into mask-index sets exactly as create does, so
                // both sides use overlap membership.
                int before = source.flags(original.valueAt(index));
                int oldFlags = 0;
                for (int i = 0; i < axisMasks.length; i++) {
                    if ((before & axisMasks[i]) != 0) oldFlags |= 1 << i;
                }
                int after = source.flags(palette.valueAt(index));
                int newFlags = 0;
                for (int i = 0; i < axisMasks.length; i++) {
                    if ((after & axisMasks[i]) != 0) newFlags |= 1 << i;
                }
                // The XOR holds just the parts whose membership differs, and clearing the lowest
                // bit visits each once. Example: old 0b011, new 0b110 give 0b101, so part 0 gets a
                // removal and part 2 an addition.
                for (int flags = oldFlags ^ newFlags; flags != 0; flags &= flags - 1) {
                    int part = Integer.numberOfTrailingZeros(flags);
                    if ((newFlags & (1 << part)) != 0) {
                        if (addScratch[part] == null) addScratch[part] = new short[changed];
                        addScratch[part][addedByPart[part]++] = (short) index;
                    } else {
                        if (removeScratch[part] == null) removeScratch[part] = new short[changed];
                        removeScratch[part][removedByPart[part]++] = (short) index;
                    }
                }
                bits &= bits - lowestBit();
            }
        }

        CellSet[] productParts = new CellSet[axisMasks.length];
        boolean emptyShape = true;
        for (int part = 0; part < axisMasks.length; part++) {
            CellSet basePart = baseParts[part];
            // target is the part's size after the change; with 10 base cells, 3 added and 2
            // removed it is 11.
            int target = basePart.size() + addedByPart[part] - removedByPart[part];
            // Untouched parts reuse the base part object; nothing here modifies a part after it is
            // built.
            if (addedByPart[part] == 0 && removedByPart[part] == 0) {
                productParts[part] = basePart;
            } else if (basePart.cells() != null) {
                short[] derived = mergeSorted(basePart.cells(), removeScratch[part], removedByPart[part], addScratch[part], addedByPart[part]);
                if (target > cellListLimit()) {
                    short[] counts = new short[histogramLength()];
                    for (short cell : derived) counts[cell >> mergedColumnShift()]++;
                    productParts[part] = CellSet.fromCounts(counts);
                } else {
                    productParts[part] = CellSet.fromCells(derived);
                }
            } else if (target <= minHistogramCells()) {
                // A count part shrinking to minHistogramCells() or fewer ends the whole combine
                // with null, dropping parts already built, so the caller gets no shape at all.
                return null;
            } else {
                // Histogram parts are updated by count deltas.
                short[] counts = basePart.counts().clone();
                for (int i = 0; i < addedByPart[part]; i++) counts[addScratch[part][i] >> addedColumnShift()]++;
                for (int i = 0; i < removedByPart[part]; i++) counts[removeScratch[part][i] >> removedColumnShift()]--;
                productParts[part] = CellSet.fromCounts(counts);
            }
            // emptyShape stays true only while every part's target is zero.
            emptyShape &= target == 0;
        }
        if (emptyShape) return EMPTY;
        return new VoxelShape2(productParts);
    }

    // Both inputs are ascending and `removed` is taken from `base`, so a single scan consumes base.
    private static short[] mergeSorted(short[] base, short[] removed, int removedSize, short[] added, int addedSize) {
        short[] result = new short[base.length - removedSize + addedSize];
        int next = 0;
        int removedIndex = 0;
        int addedIndex = 0;
        for (short cell : base) {
            // Removals are matched against base in step, since both ascend and each removed cell
            // came from base.
            if (removedIndex < removedSize && removed[removedIndex] == cell) {
                removedIndex++;
                continue;
            }
            // Added cells below the current base cell are emitted first to keep the result sorted;
            // an added cell never already sits in base because its flag was off there.
            while (addedIndex < addedSize && added[addedIndex] < cell) {
                result[next++] = added[addedIndex++];
            }
            result[next++] = cell;
        }
        while (addedIndex < addedSize) result[next++] = added[addedIndex++];
        return result;
    }

    /**
     * Delegates to the part whose mask equals flags exactly, passing the box coordinates through
     * to that part's intersects.
     */
    boolean occludes(int flags, int x1, int y1, int z1, int x2, int y2, int z2) {
        // EMPTY has no parts, so a tracked mask reports no occlusion and an untracked one reports
        // occlusion, matching the fallback below.
        if (parts == null) return isUntracked(flags);
        for (int i = 0; i < axisMasks.length; i++) {
            if (axisMasks[i] == flags) return parts[i].intersects(x1, y1, z1, x2, y2, z2);
        }
        return true; // untracked flag combo: occlude
    }

    /** Returns true if {@code flags} is not one of the tracked masks. */
    static boolean isUntracked(int flags) {
        // Exact equality: a value combining two tracked masks counts as untracked unless it equals
        // one of them.
        for (int i = 0; i < axisMasks.length; i++) {
            if (axisMasks[i] == flags) return false;
        }
        return true;
    }

    /**
     * Each accessor below follows one pattern: read its own Linkage cell, and on first use resolve
     * the constant through the bootstrap handle and store it with keep. A LinkageError during
     * resolution is stored instead, so every later call rethrows that same error rather than
     * retrying.
     */
    private static int minHistogramCells() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7952339479318373879L,
                        -261919127), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Looks up the static bootstrap in cell 1; a reflective failure is converted into the matching
     * LinkageError and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested class, then a long and an int, returning Object, matching the
     * argument lists passed to constant.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int histogramLength() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 9006439397125218867L,
                        -1797918050), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3: the length of axisMasks, which also sizes lookupTable as 1 << length.
     */
    private static int maskCount() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -344023429842726716L,
                        -1997026051), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int firstMask() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3925555038066590251L,
                        -103513016), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int secondMask() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4981732079494798249L,
                        -1258466445), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdIndex() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 751496419958709397L,
                        1382295440), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthIndex() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8085277019766177240L,
                        -524823236), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int lastMask() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2753706745352496535L,
                        346147358), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 9: the bit that lookupTable places for each mask index.
     */
    private static long axisBit() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -402826548119098298L,
                        -648453895), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 10: the spacing between the bits of successive mask indices in lookupTable.
     */
    private static int axisShift() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3101186891282340429L,
                        -1568498485), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 15: the largest size a part may keep as a sorted cell list.
     */
    private static int cellListLimit() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8150957517142059850L,
                        1311532216), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 16: the word value that ends the per-word scan in combine.
     */
    private static long emptyWord() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 3022491741440018936L,
                        -1533039694), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long lowestBit() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 6450233790147041576L,
                        -1365860890), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 18: the shift placing the word number above the bit position when forming cell indices.
     */
    private static int wordShift() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7603772489383708695L,
                        231170839), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 19: the shift from a cell to its count slot when a merged list is converted.
     */
    private static int mergedColumnShift() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1274864465150720739L,
                        -621342123), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 20: the shift from an added cell to the count slot it increments.
     */
    private static int addedColumnShift() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6627997165628705819L,
                        1080360421), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 21: the shift from a removed cell to the count slot it decrements.
     */
    private static int removedColumnShift() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 259599372735997280L,
                        -267134317), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily resolved bootstrap results, cached once per cell.
    private static final class Linkage {
        /**
         * Sized 22 so the highest cell index used above, 21, fits.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        /**
         * Entries are built either with a value and null error or with a null value and an error,
         * never both.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread losing the race gets the
            // winner's entry back, so all callers agree on one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, the same object each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2]; any Error passes through and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or linking
                // fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle converts the bootstrap result to the requested type in
                // arguments[2]; a mismatch throws, and non-Error throwables end up wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without declaring it: the cast to T is erased,
         * so no checked-exception rule applies at the throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
