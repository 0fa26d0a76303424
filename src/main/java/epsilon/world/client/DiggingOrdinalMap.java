/*
 * Builds three lookup tables, for Digging, GameMode and Tag, that turn an enum constant's ordinal
 * into a small case number, with zero for constants that have no entry. The static initializer
 * fills the tables in order. Some case numbers are literal 1s; the rest come from the bootstrapInt
 * methods, which call a static method on BootstrapHost through a method handle. Each resolved
 * number, the shared handle, or the LinkageError that stopped resolution is stored once in a slot
 * of Linkage.cells and reused by every later call.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.Digging;
import ac.epsilon.Tag;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Maps digging, game mode and world rule tag ordinals to the case indices used by switches over them.
class DiggingOrdinalMap {
    /**
     * Assigned in the static block after the Digging entries are stored, and sized to
     * Tag.values(), so every Tag ordinal is a valid index.
     */
    static final int[] $SwitchMap$ac$epsilon$world$WorldRules$Tag;
    static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode;
    /**
     * Entries left at zero mark constants with no case, so a switch that reads zero takes its
     * default branch.
     */
    static final int[] $SwitchMap$ac$epsilon$player$Interaction$Digging = new int[Digging.values().length];

    static {
        // Each store sits in its own try, so a constant missing from the enum at run time
        // (NoSuchFieldError) skips only that entry and leaves it at zero, while the other entries
        // are still filled.
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // FINISH and the later BLOCKED entry both use bootstrapIntA, so they get the same
            // number; the second call is served from cell 0 without running the bootstrap method
            // again.
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.FINISH.ordinal()] = bootstrapIntA();
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.INSTANT.ordinal()] = bootstrapIntB();
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$ac$epsilon$player$Interaction$Digging[Digging.CANCEL.ordinal()] = bootstrapIntC();
        } catch (NoSuchFieldError e) {
        }
        // Allocated before its entries are stored below; without this assignment those stores
        // would hit a null array.
        $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode = new int[GameMode.values().length];
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode[GameMode.SPECTATOR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$github$retrooper$packetevents$protocol$player$GameMode[GameMode.ADVENTURE.ordinal()] = bootstrapIntD();
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$ac$epsilon$world$WorldRules$Tag = new int[Tag.values().length];
        try {
            $SwitchMap$ac$epsilon$world$WorldRules$Tag[Tag.ALLOWED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Reuses the cell 0 result already produced for Digging.FINISH. If that resolution
            // stored an error other than NoSuchFieldError, the error escapes this catch and class
            // initialization fails.
            $SwitchMap$ac$epsilon$world$WorldRules$Tag[Tag.BLOCKED.ordinal()] = bootstrapIntA();
        } catch (NoSuchFieldError e) {
        }
    }

    private static int bootstrapIntA() {
        // Cell 0 holds the resolved number, so later calls return it without touching the
        // bootstrap handle.
        DiggingOrdinalMap.Linkage linked = DiggingOrdinalMap.Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Resolution passes the lookup, the name "a", the int type and the two numeric
                // arguments unchanged to the bootstrap handle through Linkage.constant, then
                // stores the result in cell 0.
                linked = DiggingOrdinalMap.Linkage.keep(0, DiggingOrdinalMap.Linkage.constant(DiggingOrdinalMap.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 8347057222066580742L, 556388127), null);
            } catch (LinkageError error) {
                // A failure is cached as well, so every later call rethrows the same error instead
                // of trying again.
                linked = DiggingOrdinalMap.Linkage.keep(0, null, error);
            }
        }

        // The unboxing relies on constant having already converted the result to int, which
        // rejects any non-Integer object.
        return ((Integer)linked.get()).intValue();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the one bootstrap handle that all four bootstrapInt methods share.
        DiggingOrdinalMap.Linkage linked = DiggingOrdinalMap.Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds the static method a on BootstrapHost with the signature from
                // bootstrapType; a missing method or a different signature lands in the catch
                // below.
                linked = DiggingOrdinalMap.Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", DiggingOrdinalMap.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like any other linkage failure.
                linked = DiggingOrdinalMap.Linkage.keep(1, null, DiggingOrdinalMap.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = DiggingOrdinalMap.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    // Signature of the bootstrap method that decodes the constants.
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int bootstrapIntB() {
        DiggingOrdinalMap.Linkage linked = DiggingOrdinalMap.Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Same steps as bootstrapIntA, but with cell 2, the name "b" and its own argument
                // pair.
                linked = DiggingOrdinalMap.Linkage.keep(2, DiggingOrdinalMap.Linkage.constant(DiggingOrdinalMap.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 6444565361134540683L, 1586911345), null);
            } catch (LinkageError error) {
                linked = DiggingOrdinalMap.Linkage.keep(2, null, error);
            }
        }

        return ((Integer)linked.get()).intValue();
    }

    private static int bootstrapIntC() {
        DiggingOrdinalMap.Linkage linked = DiggingOrdinalMap.Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Uses cell 3 and the name "c"; the result sets the case number for
                // Digging.CANCEL.
                linked = DiggingOrdinalMap.Linkage.keep(3, DiggingOrdinalMap.Linkage.constant(DiggingOrdinalMap.bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -157402147905601223L, 856284828), null);
            } catch (LinkageError error) {
                linked = DiggingOrdinalMap.Linkage.keep(3, null, error);
            }
        }

        return ((Integer)linked.get()).intValue();
    }

    private static int bootstrapIntD() {
        DiggingOrdinalMap.Linkage linked = DiggingOrdinalMap.Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Uses cell 4 and the name "d"; the result sets the case number for
                // GameMode.ADVENTURE.
                linked = DiggingOrdinalMap.Linkage.keep(4, DiggingOrdinalMap.Linkage.constant(DiggingOrdinalMap.bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 1731113045827569698L, -337254114), null);
            } catch (LinkageError error) {
                linked = DiggingOrdinalMap.Linkage.keep(4, null, error);
            }
        }

        return ((Integer)linked.get()).intValue();
    }

    // Caches each resolved constant or handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold the numbers from bootstrapIntA, B, C and D, and 1 holds
         * the shared handle. A cell stays null until its first resolution finishes.
         */
        static final AtomicReferenceArray<DiggingOrdinalMap.Linkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static DiggingOrdinalMap.Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores the entry only if the cell is still empty. When two threads
            // resolve at once, the first store wins, both return that entry, and the other value
            // is dropped.
            cells.compareAndSet(cell, null, new DiggingOrdinalMap.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed cell never recovers while
            // the class stays loaded.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only handles with at least two parameters whose first is a Lookup; any
                // other shape fails with BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // arguments[2] is the requested type. Passing the result through identity for
                    // that type converts it, so with int.class an Integer is unboxed and any other
                    // object raises ClassCastException, which is wrapped below.
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                // Errors, including LinkageErrors raised by the bootstrap method, pass through
                // unchanged so callers can cache them.
                throw error;
            } catch (Throwable error) {
                // Any other throwable becomes a BootstrapMethodError, which is a LinkageError, so
                // the callers' catch blocks store it.
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // Starts from IncompatibleClassChangeError and swaps in the specific error for
                // access, missing-method and missing-field failures. Example: a
                // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
                // that exception.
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

                ((Throwable)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
