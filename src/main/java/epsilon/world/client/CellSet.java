/*
 * Keeps a set of packed cells in one of two forms and answers size and box-overlap queries on
 * either. In the cell form each cell is a short (from fromCells, mask 0, counts null). In the
 * count form there is one count per layer plus a bit mask of the non-empty layers (from
 * fromCounts, cells null). Whether cells is null decides the branch that size and intersects take.
 * Each field mask, shift and bit count is an int read from a private accessor, which resolves it
 * through the bootstrap method on BootstrapHost on first use and caches the value or the failure
 * in a shared Linkage slot.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The factories set exactly one of cells and counts; mask has meaning only in the count form,
 * where bit i says whether layer i is non-empty.
 */
record CellSet(int mask, short[] cells, short[] counts) {
    static CellSet fromCells(short[] cells) {
        return new CellSet(0, cells, null);
    }

    /**
     * Sets bit i for each of the first bitCount() counts that is non-zero, e.g. counts {0, 3, 1}
     * with a bit count of 3 gives mask 0b110; counts must hold at least bitCount() entries or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    static CellSet fromCounts(short[] counts) {
        int mask = 0;
        for (int i = 0; i < bitCount(); i++) if (counts[i] != 0) mask |= 1 << i;
        return new CellSet(mask, null, counts);
    }

    /**
     * In the cell form the size is the number of packed cells; in the count form it is the sum of
     * all counts, e.g. {2, 0, 5} gives 7 and an empty array gives 0.
     */
    int size() {
        if (cells != null) {
            // The guard calls do not change the result; once the loop is left the method returns
            // cells.length.
            if (entryGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            return cells.length;
        }
        int n = 0;
        // The sum is kept in an int, so each short count adds as a signed value.
        for (short c : counts) n += c;
        return n;
    }

    /**
     * Bounds are inclusive on every axis; the count form checks only bMinY and bMaxY, since it
     * keeps nothing for the other axes.
     */
    boolean intersects(int bMinX, int bMaxX, int bMinY, int bMaxY, int bMinZ, int bMaxZ) {
        if (cells == null) {
            if (nullGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            // Only the vertical span is tracked, one bit per layer.
            int range = (bMaxY - bMinY + 1);
            // Builds a run of range low bits, e.g. bMinY 2 and bMaxY 4 give range 3 and rangeBits
            // 0b111; bMaxY one below bMinY gives 0 and so no hit, and ranges of 32 or more do not
            // give full masks because Java takes int shift counts modulo 32.
            int rangeBits = (1 << range) - 1;
            boolean hit;
            // The >>> shift binds tighter than the &, so the mask is first shifted down by bMinY,
            // lining layers bMinY..bMaxY up with rangeBits, and then tested.
            if ((mask >>> bMinY & rangeBits) != 0) {
                if (nullGuard() == 0) {
                    while (true) {
                        if (entryGuard() == 0) {
                            break;
                        }
                    }
                }
                hit = true;
            } else {
                hit = false;
                // Both this early return and the one after the loop below return the same hit
                // value.
                if (exitGuard() != 0) {
                    return hit;
                }
            }
            while (true) {
                if (exitGuard() == 0) {
                    break;
                }
            }
            return hit;
        }
        // Each packed cell holds x in the bits kept by xMask, z in the bits above zShift kept by
        // zMask, and y in every bit from yShift up.
        for (short cell : cells) {
            int x = cell & xMask();
            int z = cell >> zShift() & zMask();
            // The short is sign-extended and y gets no mask, so a cell whose top bit is set
            // decodes to a negative y.
            int y = cell >> yShift();
            // Returns on the first cell inside the box; an empty cells array returns false.
            if (x >= bMinX && (x <= bMaxX && (y >= bMinY && y <= bMaxY) && z >= bMinZ && z <= bMaxZ)) return true;
        }
        return false;
    }

    /**
     * Reads slot 0 of the Linkage cache; on a miss it asks the bootstrap for an int constant and
     * stores either the value or the LinkageError, so later calls return or rethrow whatever the
     * first successful store holds.
     */
    private static int bitCount() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2436026507660739789L,
                        -1951915703), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The bootstrap handle is cached in slot 1 and found as the static method a on BootstrapHost
     * with the type from bootstrapType. Reflective failures are turned into LinkageErrors by
     * failure, so they are cached and rethrown like every other slot.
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
     * Builds the type (Lookup, String, Class, long, int) returning Object, which matches the five
     * arguments each constant accessor passes after the handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This and each accessor below follow bitCount's pattern with their own slot and bootstrap
     * arguments; slot indexes must stay unique and below the cache length of 10.
     */
    private static int entryGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7786925116131474842L,
                        2130568217), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int spinGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -3757796314956015122L,
                        1185087016), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int nullGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5634158317567438363L,
                        279421507), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1381463675183283196L,
                        -509271207), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int xMask() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1998050297934463877L,
                        -383590155), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zShift() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2162638501866151930L,
                        206403853), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int zMask() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7338330724880421630L,
                        -1448399531), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int yShift() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2375861979398449545L,
                        629908128), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    // Resolves each bootstrapped constant once and caches the value or the linkage failure.
    private static final class Linkage {
        /**
         * One slot per accessor, indexes 0 to 9; an unfilled slot is null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored, so when threads race on a first
            // call all of them return the same cached value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each call; resolution is not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals arguments[2]; Errors
         * pass through unchanged and other throwables are wrapped in BootstrapMethodError.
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
         * Rejects a bootstrap handle that lacks a leading Lookup parameter. Otherwise it runs the
         * handle and sends the result through identity for the class in arguments[2], which is
         * int.class or long.class here. A result of the wrong type therefore fails, wrapped in
         * BootstrapMethodError.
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
         * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, uses
         * IncompatibleClassChangeError for anything else, and attaches the original cause, or the
         * exception itself when there is none.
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
         * Rethrows any throwable without declaring it, through an erased generic cast; the
         * RuntimeException return type lets a caller write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
