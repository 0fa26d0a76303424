/*
 * Takes a stream of ints as an IntConsumer and adds the VoxelShape2.lookupTable entry for each to
 * a running total. For each axis set in the value and still active, it records the current count
 * in that axis's slot array, at the position given by the axis's field of the total. Whenever the
 * incremented count has no bits in common with sampleMask, the change in total since the previous
 * sample goes into history. extractColumn later pulls one axis field out of each history entry.
 * Each constant comes from a cached bootstrap accessor with its own slot in a private Linkage
 * cache.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntConsumer;

final class RunRecorder implements IntConsumer {
    /**
     * Running sum of lookupTable entries; extractField reads the per-axis fields packed in it.
     */
    private long total;
    /**
     * Total at the previous sample, so that each history entry holds a delta and not a running
     * sum.
     */
    private long lastTotal;
    /**
     * Sized by historyLength() when an instance is built, so a failed resolution makes
     * construction throw.
     */
    private final long[] history = new long[historyLength()];
    /**
     * Number of values accepted so far; it is package-visible and only accept changes it.
     */
    int count;
    /**
     * Starts with one bit per entry of VoxelShape2.axisMasks, e.g. three axes give 0b111; an axis
     * whose bit is cleared is no longer recorded.
     */
    private int activeMask = (1 << VoxelShape2.axisMasks.length) - 1;
    /**
     * One slot array per axis, each left null until that axis is first recorded.
     */
    final short[][] slots = new short[VoxelShape2.axisMasks.length][];

    @Override
    public void accept(int bit) {
        // lookupTable is indexed by the raw value, so each accepted value must be a valid index
        // into it.
        total += VoxelShape2.lookupTable[bit];
        // Only axes that are set in the value and also still active are passed on.
        if ((bit & activeMask) != 0) recordTouch(bit & activeMask);
        // count is incremented before the test. If sampleMask were 3 and sampleShift 2, samples
        // would fall at counts 4 and 8 and land at history indexes (4 - 1) >> 2 = 0 and (8 - 1) >>
        // 2 = 1; history must be long enough for the highest index reached.
        if ((++count & sampleMask()) == 0) {
            history[count - 1 >> sampleShift()] = total - lastTotal;
            lastTotal = total;
        }
    }

    /**
     * Visits the touched axes from the lowest index up, reading each one's field of the current
     * total.
     */
    private void recordTouch(int touched) {
        for (int axis = 0; axis < VoxelShape2.axisMasks.length; axis++) {
            if ((touched >> axis & 1) == 0) continue;
            int field = extractField(axis);
            // A field above slotLimit() makes the axis AND activeMask with (1 << axis) ^
            // bitFlipMask(); otherwise the count is recorded.
            if (field > slotLimit()) activeMask &= (1 << axis) ^ bitFlipMask();
            else {
                // Slot arrays are made lazily, so axes that are never touched cost no memory.
                if (slots[axis] == null) slots[axis] = new short[slotSize()];
                // The index is field - 1, so a field of 0 here throws
                // ArrayIndexOutOfBoundsException; count is cut to a short when stored.
                slots[axis][field - 1] = (short) count;
            }
        }
    }

    /**
     * Multiplication binds before >>>, so total is shifted right by fieldShift() * axis and then
     * masked; if the shift were 8 and the mask 0xFF, axis 2 would read bits 16 to 23.
     */
    int extractField(int axis) {
        return (int) (total >>> fieldShift() * axis & fieldMask());
    }

    /**
     * Fills the first columnCount() entries from history, each shifted by columnShift() * axis,
     * masked and cut to a short; the rest of the historyLength() array stays 0, and columnCount
     * must not exceed historyLength.
     */
    short[] extractColumn(int axis) {
        short[] col = new short[historyLength()];
        for (int i = 0; i < columnCount(); i++) {
            col[i] = (short) (history[i] >>> columnShift() * axis & columnMask());
        }
        return col;
    }

    /**
     * Reads slot 0 of the cache and, on a miss, resolves an int through the bootstrap and stores
     * the value or the error; later calls return or rethrow the first stored result.
     */
    private static int historyLength() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7036730861538673016L,
                        -1795522257), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The bootstrap handle shares the cache at slot 1, and reflective lookup failures are turned
     * into LinkageErrors so they can be cached as well.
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
     * The type matches the five arguments each accessor passes: lookup, name, result class, long
     * and int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each accessor below repeats historyLength's pattern; slot indexes must be unique and below
     * the cache length of 12.
     */
    private static int sampleMask() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4431064604542791992L,
                        1263023056), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sampleShift() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6215680962695951944L,
                        -25994308), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int slotLimit() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4700386802566492691L,
                        -1429910007), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int bitFlipMask() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3751630654810036736L,
                        -1245635499), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int slotSize() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5469174483172019262L,
                        1178491947), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fieldShift() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6779416213591578197L,
                        -1302957264), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolved with long.class, so the cached box unboxes as a long and keeps every bit of a
     * 64-bit mask over total.
     */
    private static long fieldMask() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -5799759126130119445L,
                        -1895068554), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int columnCount() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -879249365467908093L,
                        1715330234), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int columnShift() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6995709472491459280L,
                        -1932111500), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Also resolved as a long, since history entries are longs and the mask is applied before the
     * short cast.
     */
    private static long columnMask() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 8137120950011428187L,
                        -1906989217), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    // Resolves each bootstrapped constant once and caches the value or the linkage failure.
    private static final class Linkage {
        /**
         * One slot per accessor, indexes 0 to 11.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linkage is kept, so racing first calls all return the same
            // value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call rather than resolved again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2];
         * Errors pass through, and other throwables become BootstrapMethodError.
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

        /**
         * Checks for a leading Lookup parameter, then runs the bootstrap and converts its result
         * through identity for the requested class; a mismatch is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Passes a LinkageError cause through and maps the other reflective exceptions to the
         * matching Error, keeping the original as the cause.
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

        /**
         * Rethrows any throwable unchecked through an erased generic cast, so a caller can write
         * throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
