/*
 * Builds a ClockManager whose function takes a holder, looks up clock settings by the holder's
 * registered name, and returns a new ClientClockInstance with its time, speed and scale fields
 * written from those settings. The three fields are written through VarHandles created during
 * class initialization. Each field name comes from a bootstrap method on BootstrapHost. The
 * Linkage cells cache each resolved name, the bootstrap handle, or the LinkageError raised while
 * resolving one, so a failure is rethrown on every later request instead of being retried.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClockSettingsProvider;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.minecraft.client.ClientClockManager;
import net.minecraft.world.clock.ClockManager;

final class ClockManagerFactory {

    /**
     * Each handle is created once, during class initialization, so a name that cannot be resolved
     * makes the class fail to initialize.
     */
    private static final VarHandle clockTime = FieldHandles.findVarHandle(ClientClockManager.ClientClockInstance.class, linkedConstant0(), long.class);
    private static final VarHandle clockSpeed = FieldHandles.findVarHandle(ClientClockManager.ClientClockInstance.class, linkedConstant1(), float.class);
    private static final VarHandle clockScale = FieldHandles.findVarHandle(ClientClockManager.ClientClockInstance.class, linkedConstant2(), float.class);

    private ClockManagerFactory() {
    }

    /**
     * The supplier is called on every use of the returned function, not once here. Each call
     * therefore uses the provider current at that moment, which must be a ClockSettingsProvider or
     * the cast fails.
     */
    static ClockManager createClockManager(Supplier supplier) {
        return holder -> {
            final var settings = ((ClockSettingsProvider) supplier.get())
                    .settingsFor(holder.getRegisteredName());
            // A fresh instance is made for each holder, so no clock state is shared between
            // holders.
            final var instance = new ClientClockManager.ClientClockInstance();
            clockTime.set(instance, settings.time());
            clockSpeed.set(instance, settings.speed());
            clockScale.set(instance, settings.scale());
            return instance;
        };
    }

    private static String linkedConstant0() {
        // A null cell means the name has not been resolved yet; a cached error is rethrown by get
        // below.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // This class's own lookup is passed first, so the bootstrap runs with this class's
                // access. String.class at index 2 is the type that constant casts the result to.
                linked = Linkage.keep(0, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -523411927), null);
            } catch (LinkageError error) {
                // Only LinkageError needs catching here: constant wraps every other non-Error
                // throwable in BootstrapMethodError, which is itself a LinkageError.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * All three constants share cell 1, so once a lookup has been stored, later calls reuse it
     * instead of searching BootstrapHost again.
     */
    private static MethodHandle linkedHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", linkedType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError so it can
                // be cached and rethrown like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list matches the five arguments each constant call passes, and String is the
     * result type the callers cast to.
     */
    private static MethodType linkedType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -636528154), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -750130147), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each resolved constant or handle, or the linkage error raised while resolving it.
    private static final class Linkage {

        /**
         * Cells: 0, 2 and 3 hold the time, speed and scale field names, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins. A thread that loses the race gets the winner's entry,
            // even if its own attempt had the opposite outcome, so all callers see one result per
            // cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
                // A bootstrap needs a Lookup first and at least one more parameter; any other
                // shape is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking an identity handle for arguments[2] casts the bootstrap result to that
                // class. A wrong type raises ClassCastException, which the catch below wraps in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // For example, a NoSuchMethodException from findStatic becomes a NoSuchMethodError
            // with the same message. A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError nested) {
                return nested;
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
            return (LinkageError) error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
