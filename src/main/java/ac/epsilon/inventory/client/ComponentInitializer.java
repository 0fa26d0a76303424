/*
 * Binds data components to registry entries using the map that DataComponentInitializers produces
 * for a frozen registry access. applyInitializers first binds each mapped entry's built component
 * map, then gives an empty map to every listed entry the map lacks, skipping the sound event
 * registry in both passes. The reflective handle and every string and int it relies on are
 * resolved lazily through BootstrapHost and held in numbered Linkage cells, where the first stored
 * result or LinkageError for a cell is what all later callers get.
 */
package ac.epsilon.inventory.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

final class ComponentInitializer {
    /**
     * Built while the class initializes, which runs initializerMethodName; a LinkageError cached
     * there is thrown out of this initializer and leaves the class unusable.
     */
    private static final MethodHandle initializerHandle = FieldHandles.findMethodHandle(
        DataComponentInitializers.class,
        initializerMethodName(),
        Map.class,
        HolderLookup.Provider.class
    );

    private ComponentInitializer() {
    }

    /**
     * Expects a frozen access whose registries hold every key in the initializer map; after the
     * first pass each mapped entry outside sound events has components, and the second pass covers
     * the listed entries the map lacks.
     */
    @SuppressWarnings("unchecked")
    static void applyInitializers(RegistryAccess.Frozen registryAccess) {
        Map<ResourceKey<?>, DataComponentMap.Builder> initializers = collectInitializers(registryAccess);
        initializers.forEach((resourceKey, builder) -> {
            // Sound event keys are skipped here and in the second pass, so this method binds no
            // components to sound events.
            if (!resourceKey.isFor(Registries.SOUND_EVENT)) {
                // Whatever the guards return, control reaches the same bind call below; they only
                // decide whether the spinGuard loop runs first.
                if (entryGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) {
                            break;
                        }
                    }
                }

                // The raw casts let one lambda handle keys of any registry type; the OrThrow
                // lookups fail rather than skip a key whose registry or entry is absent from this
                // access.
                registryAccess.lookupOrThrow((ResourceKey) resourceKey.registryKey())
                    .getOrThrow((ResourceKey) resourceKey)
                    .bindComponents(builder.build());
            }
        });

        // Second pass: each listed holder whose key has no initializer is bound to
        // DataComponentMap.EMPTY, so every listed holder outside sound events ends the method with
        // a map bound.
        registryAccess.registries()
            .filter(repository -> repository.key() != Registries.SOUND_EVENT)
            .forEach(repository -> repository.value().listElements()
                .filter(holder -> {
                    // Whenever the filter returns, it returns missing; returnGuard only decides
                    // whether the exitGuard loop runs before that return for keys that do have
                    // initializers.
                    boolean missing;
                    if (!initializers.containsKey(holder.key())) {
                        missing = true;
                    } else {
                        missing = false;
                        if (returnGuard() != 0) {
                            return missing;
                        }
                    }
                    while (true) {
                        if (exitGuard() == 0) {
                            break;
                        }
                    }
                    return missing;
                })
                .forEach(holder -> holder.bindComponents(DataComponentMap.EMPTY)));
    }

    /**
     * Calls the reflectively found DataComponentInitializers method on the built-in instance,
     * passing this access as its lookup provider.
     */
    private static Map<ResourceKey<?>, DataComponentMap.Builder> collectInitializers(
        RegistryAccess.Frozen registryAccess
    ) {
        try {
            // invokeExact needs the call's static types to equal the handle's type, which is why
            // both arguments and the result are cast to the handle's exact parameter and return
            // classes.
            return (Map<ResourceKey<?>, DataComponentMap.Builder>) initializerHandle.invokeExact(
                (DataComponentInitializers) BuiltInRegistries.DATA_COMPONENT_INITIALIZERS,
                (HolderLookup.Provider) registryAccess
            );
        } catch (RuntimeException | Error error) {
            // Unchecked throwables pass through unchanged; only checked ones are wrapped, with the
            // message resolved by failureMessage.
            throw error;
        } catch (Throwable throwable) {
            throw new IllegalStateException(failureMessage(), throwable);
        }
    }

    /**
     * Resolves the handle's method name through stringBootstrap on first use and keeps it in cell
     * 0; a LinkageError is cached as well, so every later call rethrows that same error instead of
     * retrying.
     */
    private static String initializerMethodName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 953520911),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Caches the BootstrapHost string bootstrap in cell 1; reflective lookup failures are turned
     * into the matching LinkageError by Linkage.failure so they can be cached like any other
     * linkage failure.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Values resolved through BootstrapHost that only steer the control flow above.
    private static int entryGuard() {
        // Cell 2 holds the int once intBootstrap has produced it; racing threads may both compute
        // it, but keep stores only the first result.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 5205041461960290814L,
                        -1530200278),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same caching as stringBootstrap, in cell 3, for the bootstrap that yields Object and is
     * narrowed to int by Linkage.constant.
     */
    private static MethodHandle intBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    MethodHandles.lookup().findStatic(BootstrapHost.class, "", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 4, polled by the loops in applyInitializers until it yields 0.
     */
    private static int spinGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 3551953038563679001L,
                        509174713),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5, the guard that can end the second-pass filter early for keys that have initializers.
     */
    private static int returnGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -936155277247851568L,
                        -908516105),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6, polled by the filter's loop until it yields 0.
     */
    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 3442825646704188029L,
                        -1399688275),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7; resolved only when collectInitializers wraps a checked throwable, and a LinkageError
     * raised here propagates in place of that wrapped failure.
     */
    private static String failureMessage() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2043039110),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Lazily resolved bootstrap results, cached per cell together with any linkage failure.
     */
    private static final class Linkage {
        /**
         * One slot per resolved value, indices 0 to 7 in this class; a slot goes from null to a
         * Linkage once and is never reset.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        /**
         * When error is non-null, get throws it and value is never returned.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so a losing thread discards its own
         * result and returns the winner's, keeping each cell's answer the same for all callers.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same cached error object on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Invokes a bootstrap whose first parameter is a Lookup with the given arguments and
         * adapts its result to the class at arguments[2]; for int.class the Object result is
         * unboxed, and a result that cannot be converted to int fails with an exception rethrown
         * as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType bootstrapType = bootstrap.type();
                // BootstrapMethodError is a LinkageError, so the callers' catch blocks cache this
                // rejection like any other failure.
                if (bootstrapType.parameterCount() < 2
                    || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause as is; otherwise the reflective exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for every other type.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's cause when present, else the exception
            // itself; a cause-less NoSuchMethodException yields a NoSuchMethodError caused by that
            // exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
