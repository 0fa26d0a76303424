/*
 * Holds one entry from the game's built-in entity type registry, chosen by a name that
 * bootstrapName gets from BootstrapHost. The name is resolved through a method handle stored in
 * Linkage cell 1. The name itself, or the LinkageError raised while resolving it, is kept in cell
 * 0. All of this runs in the static initializer, so it happens when the class is first used.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

final class EntityTypeHolder {
    /**
     * The name is placed in the default namespace and looked up once. An unknown name makes
     * orElseThrow throw NoSuchElementException, which fails class initialization, so any later use
     * of the class fails too.
     */
    static final Holder.Reference defaultEntityType = BuiltInRegistries.ENTITY_TYPE
            .get(Identifier.withDefaultNamespace(bootstrapName()))
            .orElseThrow();

    /**
     * No instances are made; only the static field is used.
     */
    private EntityTypeHolder() {
    }

    private static String bootstrapName() {
        EntityTypeHolder.Linkage linked = EntityTypeHolder.Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The string and int arguments are passed unchanged to the bootstrap handle, and
                // constant checks that the result is a String before it is cached in cell 0.
                linked = EntityTypeHolder.Linkage.keep(0, EntityTypeHolder.Linkage.constant(EntityTypeHolder.bootstrapHandle(), MethodHandles.lookup(), "a", String.class, "tNS\tb1", 1577429806), null);
            } catch (LinkageError error) {
                // A failed resolution is cached, so every later call rethrows the same error.
                linked = EntityTypeHolder.Linkage.keep(0, null, error);
            }
        }

        return (String)linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        EntityTypeHolder.Linkage linked = EntityTypeHolder.Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds BootstrapHost.a with the String-returning signature from bootstrapType; a
                // mismatch lands in the reflective catch below.
                linked = EntityTypeHolder.Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", EntityTypeHolder.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception becomes the matching LinkageError so it can be cached
                // like any other linkage failure.
                linked = EntityTypeHolder.Linkage.keep(1, null, EntityTypeHolder.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = EntityTypeHolder.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    // Signature of the bootstrap method that decodes the string constant.
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches each resolved constant or handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Two cells: 0 holds the entity type name and 1 holds the bootstrap handle; each stays
         * null until it is first resolved.
         */
        static final AtomicReferenceArray<EntityTypeHolder.Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static EntityTypeHolder.Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell sticks; a thread that loses the race gets
            // the winner's entry back.
            cells.compareAndSet(cell, null, new EntityTypeHolder.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access rather than retried.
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
                // Handles that do not start with a Lookup parameter, or that have fewer than two
                // parameters, are rejected with BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Converts the result through identity for the requested type in arguments[2],
                    // so a non-String result raises ClassCastException, which is wrapped as
                    // BootstrapMethodError.
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                // Non-Error throwables are wrapped so callers see only LinkageErrors, which they
                // cache.
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError, replaced by IllegalAccessError,
                // NoSuchMethodError or NoSuchFieldError when the exception type matches, with the
                // original cause kept.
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
