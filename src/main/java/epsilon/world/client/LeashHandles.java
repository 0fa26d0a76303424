/*
 * Copies an entity's leash-holder state between a HolderRef and an internal holder object, using
 * handles supplied at construction: a VarHandle for the field, a factory taking a UUID and a long
 * timestamp, and two getters. setHolderState builds the holder object from a HolderRef or stores
 * null, and getHolderState reads it back into a new HolderRef. Error-message strings come from
 * private methods that link a bootstrap method on BootstrapHost once and cache the result, or its
 * LinkageError, in an atomic cell array so later calls reuse it.
 */
package epsilon.world.client;

import ac.epsilon.HolderRef;
import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.entity.Entity;

/**
 * The components have to agree: holderFactory takes (UUID, long) and yields a value of the field's
 * type, and both getters accept that same value, otherwise invoke throws at call time.
 */
record LeashHandles(VarHandle holderField, MethodHandle holderFactory,
                           MethodHandle uuidGetter, MethodHandle timestampGetter) {

    final void setHolderState(Entity entity, HolderRef holder) {
        try {
            // A null holder clears the field; otherwise the factory builds a fresh object from the
            // uuid and timestamp. Any Throwable from the factory or the set, Errors included, is
            // wrapped in IllegalStateException.
            holderField.set(entity,
                    holder == null ? null : holderFactory.invoke(holder.uuid(), holder.timestamp()));
        } catch (Throwable e) {
            throw new IllegalStateException(stringConstant0(), e);
        }
    }

    final HolderRef getHolderState(Entity entity) {
        // A null field means no holder, so null is returned instead of a HolderRef.
        Object holder = holderField.get(entity);
        if (holder == null) {
            return null;
        }
        try {
            // The casts fix the generic invoke results: uuidGetter has to return a UUID and
            // timestampGetter a long-compatible value, or the failure is wrapped below.
            return new HolderRef((UUID) uuidGetter.invoke(holder), (long) timestampGetter.invoke(holder));
        } catch (Throwable e) {
            throw new IllegalStateException(stringConstant1(), e);
        }
    }

    /**
     * Cell 0 holds this message. A LinkageError from the bootstrap is cached in the cell as well,
     * so each later call rethrows that same error instead of retrying.
     */
    private static String stringConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -310141093), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both messages. A ReflectiveOperationException
     * from findStatic is converted to a LinkageError by failure before caching.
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
     * Bootstrap signature: lookup, name, expected type, a String argument and an int, returning
     * String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringConstant0, but cached in cell 2 with its own int argument.
     */
    private static String stringConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 1122712320), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    // Resolves each bootstrap constant once and caches the value or the linkage error per cell.
    private static final class Linkage {
        /**
         * One slot per cached constant: 0 and 2 hold the two messages, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored. A thread that loses the race gets
            // the winner's Linkage back, so every caller sees one value per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access.
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]. Errors pass through, and
         * any other throwable becomes BootstrapMethodError.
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
                // Rejects a bootstrap handle that cannot take a Lookup as its first argument
                // before invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the expected class in arguments[2] (String.class here) casts the
                // bootstrap result, so a wrong type fails here rather than at the caller's cast.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as-is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts, and
         * anything else becomes IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when there is one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked throwable be rethrown without declaring it; the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
