/*
 * Captures a paletted block container's packed storage and palette, resolves every palette entry
 * to a global block-state id, and computes a content hash so that snapshots with the same blocks
 * in the same order can be used as equal keys. The constructor reads the container's data holder,
 * strategy, storage and palette through VarHandles resolved once at class load, then builds the id
 * table and hash in one pass over the packed words. valueAt, forEachValue, collectFlags and equals
 * all read the same two fields: the id table and the storage. The private constantN and handleN
 * methods lazily link the field names and numeric constants used here and cache each result or
 * linkage failure in a shared atomic array.
 */
package epsilon.world.client;

import ac.epsilon.BlockStateSource;
import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.MissingPaletteEntryException;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.SingleValuePalette;
import net.minecraft.world.level.chunk.Strategy;

/**
 * A snapshot of a {@code PalettedContainer}'s bit storage with its palette resolved to
 * global block-state ids, hashed by content.
 */
final class PaletteSnapshot {
    /** Handles to the container's data, its strategy, and the data's storage and palette. */
    private static final Class dataClass = FieldHandles.fieldType(PalettedContainer.class, constant0());
    private static final VarHandle dataHandle = FieldHandles.findVarHandle(PalettedContainer.class, constant1(), dataClass);
    private static final VarHandle strategyHandle = FieldHandles.findVarHandle(PalettedContainer.class, constant2(), Strategy.class);
    /**
     * These two handles are resolved against dataClass, the declared type of the container's data
     * field, so dataClass must be initialized first, which its declaration order above guarantees.
     */
    private static final VarHandle storageHandle = FieldHandles.findVarHandle(dataClass, constant3(), BitStorage.class);
    private static final VarHandle paletteHandle = FieldHandles.findVarHandle(dataClass, constant4(), Palette.class);

    /** The container's bit storage. */
    private final BitStorage storage;

    /** Global block-state id for each palette index. Null when the stored values already are global ids. */
    private final int[] paletteIds;

    /** Precomputed content hash. */
    private final int hash;

    /**
     * Throws MissingPaletteEntryException when a stored index has no palette entry; a partly built
     * snapshot is never returned because all fields are assigned only at the end of each path.
     */
    PaletteSnapshot(PalettedContainerRO container) {

        // Storage and palette are both read from this one holder, so they always belong together
        // even if the container swaps its data later.
        Object holder = dataHandle.getVolatile(container);
        this.storage = (BitStorage) storageHandle.get(holder);
        Palette palette = (Palette) paletteHandle.get(holder);

        Strategy strategy = (Strategy) strategyHandle.get(container);

        // Palette index to global block-state id; stays null for the global palette
        int[] ids = null;
        // For a local palette, ids[i] is the global id of palette entry i, e.g. a palette holding
        // states with global ids 7 and 3 gives {7, 3}.
        if (!(palette instanceof GlobalPalette)) {
            ids = new int[palette.getSize()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = strategy.globalMap().getId(palette.valueFor(i));
            }
        }

        // With zero bits no packed words are read; a global palette here still gets the one-entry
        // table {0}, so valueAt returns 0 for every index.
        if (storage.getBits() == 0) {
            // Zero bits: every entry is palette index 0.
            palette.valueFor(0);
            this.paletteIds = ids != null ? ids : new int[]{0};
            this.hash = constant5() + paletteIds[0];
            return;
        }

        // Hash build loop.
        int firstId = 0;
        // Stays 1 only while every id seen so far equals firstId; any differing id clears it for
        // good.
        int uniformMask = 1;
        int hash = 1;
        int bits = storage.getBits();
        // valuesPerLong values are packed into each long, and valueMask selects the low bits of
        // one value.
        int valuesPerLong = constant6() / bits;
        long valueMask = (constant7() << bits) - constant8();
        int index = 0;
        // A run of identical packed words reuses the previous word's partial hash
        long runRaw = constant9();
        int runValues = 0;
        int runPartial = 0;
        int runPower = 1;
        for (long raw : storage.getRaw()) {
            // The last word can hold fewer values than valuesPerLong, so n is capped by the values
            // still left; for example, 10 values left with valuesPerLong 12 gives n = 10.
            int n = Math.min(valuesPerLong, storage.getSize() - index);
            // Reusing the cached partial and power is exact because the same raw word and count
            // yield the same ids; the uniform and missing-entry checks can be skipped too, since
            // those ids were already checked once.
            if (raw == runRaw && n == runValues) {
                hash = runPower * hash + runPartial;
                index += n;
                continue;
            }
            runRaw = raw;
            runValues = n;
            int partial = 0;
            int power = 1;
            for (int k = 0; k < n; k++) {
                // Each value is taken from the low bits and raw is then shifted right by bits, so
                // the values of a word are read in index order.
                int idx = (int) (raw & valueMask);
                int id;
                if (ids == null) {
                    // GlobalPalette: idx already is the global block-state id.
                    // Resolve it first so an id whose state is missing from the registry
                    // throws MissingPaletteEntryException
                    palette.valueFor(idx);
                    id = idx;
                } else if (idx >= ids.length) {
                    throw new MissingPaletteEntryException(idx);
                } else {
                    id = ids[idx];
                }
                // The first id overall becomes the reference that every later id is compared with
                // for uniformity.
                if (index++ == 0) {
                    firstId = id;
                } else if (id != firstId) {
                    uniformMask = 0;
                }
                partial = partial * constant10() + id;
                power *= constant11();
                raw >>= bits;
            }
            // The word's partial is folded into the running hash; power is constant11() raised to
            // n, so a short final word shifts the hash by fewer factors than a full one.
            hash = power * hash + partial;
            runPartial = partial;
            runPower = power;
        }
        // A uniform section collapses to a single id.
        this.paletteIds = uniformMask != 0 ? new int[]{firstId} : ids;
        this.hash = uniformMask != 0 ? constant12() + firstId : hash;
    }

    /** Returns the block-state id at block index {@code idx}. */
    int valueAt(int idx) {
        // A single id covers every index.
        if (paletteIds != null && paletteIds.length == 1) return paletteIds[0];

        // A stored value is a palette index for local palettes, e.g. table {5, 9} and stored 1
        // give 9, and is already the global id when the table is null.
        int value = storage.get(idx);
        return paletteIds == null ? value : paletteIds[value];
    }

    /** Passes every block-state id in this container, mapped through {@code mapper}, to {@code consumer}. */
    void forEachValue(IntUnaryOperator mapper, IntConsumer consumer) {
        // Global palette: each raw value is a global id, so mapper runs once per block.
        if (paletteIds == null) {
            storage.getAll(raw -> consumer.accept(mapper.applyAsInt(raw)));
            return;
        }

        // Map each palette entry once.
        int[] keys = new int[paletteIds.length];
        // Mapping each palette entry once means mapper runs once per distinct entry rather than
        // once per block; e.g. 4096 blocks over a 3-entry palette cost 3 mapper calls.
        for (int i = 0; i < keys.length; i++) {
            keys[i] = mapper.applyAsInt(paletteIds[i]);
        }
        // The storage is not read for a one-entry table, since its indexes may not match a
        // collapsed table; consumer still receives storage.getSize() values.
        if (keys.length == 1) {
            for (int i = 0, n = storage.getSize(); i < n; i++) consumer.accept(keys[0]);
            return;
        }
        // Here raw is a palette index into the table, so keys[raw] is the mapped id of that block.
        storage.getAll(raw -> consumer.accept(keys[raw]));
    }

    /** {@code true} iff any palette id has any bit of {@code flag} set in {@code source.flags}. */
    boolean containsAny(BlockStateSource source, int flag) {
        return collectFlags(source, flag) != 0;
    }

    /**
     * OR of {@code source.flags(id) & flag} over the palette ids, short-circuiting once every
     * flag in the mask is represented.
     */
    int collectFlags(BlockStateSource source, int flag) {
        // With no id table the ids present are unknown without scanning the storage, so the full
        // mask is returned.
        if (paletteIds == null) {
            return flag;    // Global palette: assume every flag may be present.
        }
        int acc = 0;
        for (int id : paletteIds) {
            acc |= source.flags(id) & flag;
            // Stops early once acc equals flag, e.g. flag 0b11 with entries having 0b01 then 0b10
            // returns after the second entry.
            if (acc == flag) return acc;
        }
        return acc;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /** Falls back to comparing every resolved id when the storage or palette differ. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Different hashes or block counts always mean different contents, so these checks reject
        // most unequal snapshots without reading any storage.
        if (!(o instanceof PaletteSnapshot that) || this.hash != that.hash
                || this.storage.getSize() != that.storage.getSize()) return false;
        // When bit width, id table and raw words all match, contents are equal without a per-block
        // comparison; otherwise the loop below resolves each index, so equal contents stored with
        // different palettes or widths still compare equal.
        if (this.storage.getBits() != that.storage.getBits()
                || !Arrays.equals(this.paletteIds, that.paletteIds)
                || !Arrays.equals(this.storage.getRaw(), that.storage.getRaw())) {
            for (int i = 0; i < this.storage.getSize(); i++) if (this.valueAt(i) != that.valueAt(i)) return false;
        }
        return true;
    }

    /**
     * Call only with a container whose runtime class is PalettedContainer, since recreate's result
     * is cast to it below.
     */
    static void unwrapSingleValue(PalettedContainerRO container) {
        // Data backed by a single-value palette is replaced with the data of a recreated container
        if (paletteHandle.get(dataHandle.getVolatile(container)) instanceof SingleValuePalette) {
            // The new data holder is taken from a freshly recreated container and written with a
            // volatile set, so a later getVolatile in the constructor sees the replacement.
            dataHandle.setVolatile(container, dataHandle.getVolatile((PalettedContainer) container.recreate()));
        }
    }

    /**
     * Each constantN method links its value once into its own cell of ConstantLinkage.cells and
     * returns that cell's value from then on.
     */
    private static String constant0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from bootstrapping is stored in the cell as well, so every later
                // call rethrows the same error instead of linking again.
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", String.class, "", 1874802156), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Resolves the static bootstrap method on BootstrapHost with the signature from type0 and
     * caches the handle in cell 1.
     */
    private static MethodHandle handle0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", type0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to the matching LinkageError so the
                // cell only ever stores that type.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature for the string constants: lookup, name, expected type, a string argument
     * and an int argument, returning String.
     */
    private static MethodType type0() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String constant1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", String.class, "", -782602910), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", String.class, "", -29183722), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", String.class, "", 664696167), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", String.class, "", 462302641), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Numeric constants use handle1, whose bootstrap takes a long and an int and returns Object;
     * ConstantLinkage.constant then converts that result to the requested primitive type.
     */
    private static int constant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, -5251772659837932212L, -1181872296), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the second bootstrap method on BootstrapHost with type1's signature and caches it
     * in cell 7.
     */
    private static MethodHandle handle1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7, MethodHandles.lookup().findStatic(BootstrapHost.class, "", type1()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(7, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameters for handle1: lookup, name, expected type, long and int.
     */
    private static MethodType type1() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 7185108465071288021L, -21508553), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", long.class, -7725173750210153094L, 903106489), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", long.class, 7219639313139404604L, 1662161604), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", long.class, 3911692272449927352L, 1846394162), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant10() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 1908585196705943204L, 1948867770), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant11() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(13, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 2156503175205363781L, 466454729), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant12() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(14, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 603518022052506044L, -44120271), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant13() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(15, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, -8837086477659624198L, 80529168), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant14() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(16, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 2061721403190177864L, 1846394162), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant15() {
        ConstantLinkage linked = ConstantLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(17, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 468099391863450317L, -1500152157), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant16() {
        ConstantLinkage linked = ConstantLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(18, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", int.class, 2770723975986880008L, -1633497655), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Caches one linked value or linkage failure per constant cell, filled at most once even under
     * concurrent first calls.
     */
    private static final class ConstantLinkage {
        /**
         * Holds 19 cells, one for each index from 0 to 18 used by the methods above; a cell is
         * null until its first link.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored result wins; a thread losing the compareAndSet race discards its
         * own result and returns the winner's, so all callers see one value.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a cached linkage failure on every call rather than returning null.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals args[2]; otherwise a
         * ClassCastException or WrongMethodTypeException is thrown and wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // args[2] is the expected MethodType passed by the caller, in the same position as
                // the type argument of a constant bootstrap.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Invokes a constant bootstrap with args and returns its result converted to the class
         * given in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take a Lookup first and at least one more parameter; any other
                // shape is rejected before invocation.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the expected class makes invoke cast or
                // unbox it, e.g. a boxed Integer for int.class comes back as an int value, and a
                // mismatched type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError subclass of the same kind; a cause that
         * already is a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            // The checks run in order and later matches overwrite earlier ones, so the most
            // specific error type wins and IncompatibleClassChangeError stays only when none
            // match.
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Throws any Throwable, checked or not, without declaring it; the RuntimeException return
         * type only lets callers write it in a throw statement, and it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
