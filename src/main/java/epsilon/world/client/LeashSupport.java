/*
 * Copies leash state between a Minecraft Leashable and a LeashInfo snapshot, translating the
 * holder entity through a ChunkManager in both directions. applyLeash clears the leash for a null
 * snapshot, or else sets the delayed holder id and the resolved holder on the existing LeashData.
 * captureLeash builds a snapshot from that LeashData, reading an int field through a VarHandle and
 * mapping the holder to a handle. The field name and several int guard values come from bootstrap
 * methods on BootstrapHost, each linked once and cached, together with any LinkageError, in a
 * seven-slot atomic cell array.
 */
package epsilon.world.client;

import ac.epsilon.LeashInfo;
import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;

final class LeashSupport {

    // Int field of LeashData, read through a VarHandle.
    private static final VarHandle holderIdHandle =
            FieldHandles.findVarHandle(Leashable.LeashData.class, stringConstant0(), int.class);

    private LeashSupport() {
    }

    /**
     * When info is non-null, getLeashData has to return non-null after setDelayedLeashHolderId,
     * because the holder is written into it without a check.
     */
    static void applyLeash(Leashable leashable, LeashInfo info, ChunkManager chunks) {
        if (info == null) {
            // Guard values are cached per cell, so each call returns the same int. When clearGuard
            // is 0, the inner loop breaks on its first pass, and either way the leash data is then
            // set to null.
            if (clearGuard() == 0) {
                while (true) {
                    if (clearGuard() == 0) {
                        break;
                    }
                }
            }
            leashable.setLeashData(null);
            return;
        }
        // The delayed holder id is set before the holder entity is looked up, even when
        // info.holder() is null.
        leashable.setDelayedLeashHolderId(info.holderId());
        Leashable.LeashData leash = leashable.getLeashData();
        Entity holder;
        // With no holder handle, holder stays null. The inner loop ends only once loopGuard
        // returns 0.
        if (info.holder() == null) {
            if (absentGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            holder = null;
        } else {
            // entityOf maps the stored handle back to an Entity. If holderGuard is nonzero, the
            // holder is stored and the method returns early, skipping the loop below. Both paths
            // end with the same assignment.
            holder = chunks.entityOf(info.holder());
            if (holderGuard() != 0) {
                leash.leashHolder = holder;
                return;
            }
        }
        // Reached with holder either null or resolved. The loop exits on its first pass when
        // loopGuard is 0.
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }
        leash.leashHolder = holder;
    }

    /**
     * Returns null when the entity has no leash data. Otherwise the snapshot holds the int field
     * of the data and, when a holder entity is attached, the handle chunks gives for it (null when
     * there is none).
     */
    static LeashInfo captureLeash(Leashable leashable, ChunkManager chunks) {
        Leashable.LeashData data = leashable.getLeashData();
        if (data == null) {
            // Both branches return null. The inner loop returns on its first pass when holderGuard
            // is 0.
            if (absentGuard() == 0) {
                while (true) {
                    if (holderGuard() == 0) {
                        return null;
                    }
                }
            }
            return null;
        }
        Entity holder = data.leashHolder;
        // The cast to int matches the int.class type holderIdHandle was found with.
        return new LeashInfo((int) holderIdHandle.get(data),
                holder == null ? null : chunks.handleOf(holder));
    }

    /**
     * Cell 0 holds the field name for holderIdHandle. It is first resolved during class
     * initialization, so a LinkageError here propagates out of loading LeashSupport.
     */
    private static String stringConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 1459385777), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the string bootstrap handle. Lookup failures are cached as LinkageErrors, just
     * like successful results.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Takes a lookup, name, expected type, a String and an int, and returns String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, resolved through numberBootstrap with a long and an int argument. identity on
     * int.class unboxes the Object result, so a non-Integer value fails during linking.
     */
    private static int clearGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3274245951538620378L,
                        -1342290456), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3 holds the number bootstrap handle used by all four guard constants.
     */
    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BootstrapHost.class, "", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Unlike the string bootstrap, this one returns Object, and constant converts that to the
     * requested int.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 4, linked the same way as clearGuard with its own long and int arguments.
     */
    private static int absentGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6912336385774310740L,
                        1806832072), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5. Both applyLeash loops wait on this value.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3679504610194470399L,
                        -1271997306), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6. It selects the early return in applyLeash and ends the loop in captureLeash.
     */
    private static int holderGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3940516443542799123L,
                        1406070461), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    // Resolves each bootstrap constant once and caches the value or the linkage error per cell.
    private static final class Linkage {
        /**
         * Seven slots: 0 holds the field name, 1 and 3 the two bootstrap handles, and 2, 4, 5 and
         * 6 the guard ints.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell survives. Concurrent callers all read back
            // that one entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell that holds a failure throws the same LinkageError each time it is read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks the bootstrap result for a CallSite whose target type equals arguments[2]. Any
         * non-Error throwable is wrapped in BootstrapMethodError.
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
                // The handle has to take at least two parameters, with a Lookup first, before it
                // is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of arguments[2] converts the result, here unboxing to int or casting to
                // String.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into the LinkageError subtype that matches it,
         * defaulting to IncompatibleClassChangeError.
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
            // Keeps the deepest available cause for diagnosis.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked through the generic cast; the return type only lets
         * callers write a throw statement.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
