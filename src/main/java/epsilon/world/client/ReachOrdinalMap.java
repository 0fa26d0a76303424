/*
 * Builds a table that turns each Reach ordinal into a case number, with zero for constants that
 * have no entry. BLOCK gets a literal 1, while MISS and ENTITY get numbers from bootstrapIntA and
 * bootstrapIntB. Those call BootstrapHost.a through a method handle. Each result, and the handle
 * itself, is cached in Linkage.cells, as is the LinkageError from a failed resolution, so every
 * later call reuses it.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.Reach;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Maps reach ordinals to the case indices used by switches over them.
class ReachOrdinalMap {
    /**
     * Sized to Reach.values(), so every ordinal is a valid index; entries left at zero send a
     * switch to its default branch.
     */
    static final int[] $SwitchMap$ac$epsilon$world$World$Reach = new int[Reach.values().length];

    static {
        // Each store has its own try, so a constant missing from Reach at run time leaves only its
        // own entry at zero and the other entries are still filled.
        try {
            $SwitchMap$ac$epsilon$world$World$Reach[Reach.BLOCK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The case number for MISS is resolved through cell 0 on first use. A stored error
            // other than NoSuchFieldError escapes this catch and fails class initialization.
            $SwitchMap$ac$epsilon$world$World$Reach[Reach.MISS.ordinal()] = bootstrapIntA();
        } catch (NoSuchFieldError e) {
        }
        try {
            // ENTITY uses cell 2, so it resolves separately from MISS.
            $SwitchMap$ac$epsilon$world$World$Reach[Reach.ENTITY.ordinal()] = bootstrapIntB();
        } catch (NoSuchFieldError e) {
        }
    }

    private static int bootstrapIntA() {
        // Cell 0 is read first; once it is filled, the bootstrap handle is never consulted again
        // for this number.
        ReachOrdinalMap.Linkage linked = ReachOrdinalMap.Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, the name "a", the int type and the two numeric arguments go
                // unchanged to the bootstrap handle through Linkage.constant.
                linked = ReachOrdinalMap.Linkage.keep(0, ReachOrdinalMap.Linkage.constant(ReachOrdinalMap.bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -439713345303789284L, -659659460), null);
            } catch (LinkageError error) {
                // The error is cached so later calls rethrow it instead of retrying.
                linked = ReachOrdinalMap.Linkage.keep(0, null, error);
            }
        }

        // The unboxing is safe only because constant already converted the result to int.
        return ((Integer)linked.get()).intValue();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the one handle that both bootstrapInt methods share.
        ReachOrdinalMap.Linkage linked = ReachOrdinalMap.Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up BootstrapHost.a with the signature from bootstrapType; a missing method
                // or a mismatched signature lands in the catch below.
                linked = ReachOrdinalMap.Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", ReachOrdinalMap.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Turns the reflective exception into a LinkageError so it is stored and rethrown
                // like the other failures.
                linked = ReachOrdinalMap.Linkage.keep(1, null, ReachOrdinalMap.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = ReachOrdinalMap.Linkage.keep(1, null, error);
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
        ReachOrdinalMap.Linkage linked = ReachOrdinalMap.Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Uses cell 2, the name "b" and its own argument pair; otherwise the same steps as
                // bootstrapIntA.
                linked = ReachOrdinalMap.Linkage.keep(2, ReachOrdinalMap.Linkage.constant(ReachOrdinalMap.bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -6857118285344489866L, -1446423077), null);
            } catch (LinkageError error) {
                linked = ReachOrdinalMap.Linkage.keep(2, null, error);
            }
        }

        return ((Integer)linked.get()).intValue();
    }

    // Caches each resolved constant or handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Three cells: 0 and 2 hold the numbers for MISS and ENTITY, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<ReachOrdinalMap.Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ReachOrdinalMap.Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry when threads race, and the returned entry
            // is always the one in the cell, so every caller sees the same value or error.
            cells.compareAndSet(cell, null, new ReachOrdinalMap.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed cell keeps throwing its error on every access; nothing clears it.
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
                // Requires a handle with at least two parameters whose first is a Lookup; any
                // other shape fails with BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Converts the result to the type in arguments[2]; for int.class a non-Integer
                    // result raises ClassCastException, which is wrapped below.
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                // Errors pass through unchanged; every other throwable below becomes a
                // BootstrapMethodError, so callers only ever cache LinkageErrors.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused directly instead of being wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // Starts from IncompatibleClassChangeError and picks the specific error for the
                // exception type. Example: an IllegalAccessException becomes an IllegalAccessError
                // carrying the same message, with its cause, or the exception itself, attached.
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
