/*
 * Creates world views by handing a stored client context and a float constant to a factory. The
 * float comes from BootstrapHost through a method handle cached in Linkage cell 1. The float
 * itself, or the LinkageError raised while resolving it, is kept in cell 0. So the bootstrap call
 * runs only until one result is stored, and each later view gets the same number.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientContext;
import ac.epsilon.WorldView;
import ac.epsilon.WorldViewProvider;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

class WorldViewSource implements WorldViewProvider {
    /**
     * Stored as given without a null check, and passed to the factory on every createView call.
     */
    final ClientContext context;
    /**
     * Must not be null; the constructor rejects null here.
     */
    final WorldViewFactory factory;

    WorldViewSource(WorldViewFactory factory, ClientContext context) {
        this.context = context;
        // A null factory throws NullPointerException at construction instead of failing later in
        // createView.
        this.factory = Objects.requireNonNull(factory);
    }

    public WorldView createView() {
        // Each call asks the factory with the same context and the same cached float; a failed
        // resolution of that float makes this call throw the cached error.
        return this.factory.create(this.context, bootstrapFloat());
    }

    /**
     * Has nothing to release, so closing does nothing.
     */
    public void close() {
    }

    private static float bootstrapFloat() {
        // Cell 0 caches the float, so only the first call reaches the bootstrap handle.
        WorldViewSource.Linkage linked = WorldViewSource.Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, the name "a", the float type and the two numeric arguments
                // unchanged to the bootstrap handle; constant converts the result to float.
                linked = WorldViewSource.Linkage.keep(0, WorldViewSource.Linkage.constant(WorldViewSource.bootstrapHandle(), MethodHandles.lookup(), "a", Float.TYPE, -2233436484593209857L, 1156526509), null);
            } catch (LinkageError error) {
                // The failure is cached, so every later createView call rethrows it.
                linked = WorldViewSource.Linkage.keep(0, null, error);
            }
        }

        // The unboxing relies on constant having rejected any result that is not a Float.
        return ((Float)linked.get()).floatValue();
    }

    private static MethodHandle bootstrapHandle() {
        WorldViewSource.Linkage linked = WorldViewSource.Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up BootstrapHost.a with the signature from bootstrapType; lookup failures
                // are converted and cached by the catches below.
                linked = WorldViewSource.Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", WorldViewSource.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = WorldViewSource.Linkage.keep(1, null, WorldViewSource.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = WorldViewSource.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    // Signature of the bootstrap method that decodes the constants.
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved constant or handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Two cells: 0 holds the float and 1 holds the bootstrap handle; both stay null until
         * first resolved.
         */
        static final AtomicReferenceArray<WorldViewSource.Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static WorldViewSource.Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored into an empty cell is kept, so racing threads all return
            // the same entry.
            cells.compareAndSet(cell, null, new WorldViewSource.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access rather than retried.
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
                // Handles without a leading Lookup parameter, or with fewer than two parameters,
                // are rejected with BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // identity for float.class unboxes a Float result and rejects any other object
                    // with ClassCastException, which is wrapped below.
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                // Non-Error throwables are wrapped as BootstrapMethodError, a LinkageError, which
                // callers catch and cache.
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // Falls back to IncompatibleClassChangeError unless the exception is an access,
                // missing-method or missing-field failure, which map to IllegalAccessError,
                // NoSuchMethodError and NoSuchFieldError.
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
