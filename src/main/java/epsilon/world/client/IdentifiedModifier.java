/*
 * Pairs an attribute modifier with an identifier and overrides equality and hashing so that the
 * two agree. The hash multiplier and the guard values read inside equals are not written in the
 * source. Each comes from a static bootstrap method on BootstrapHost, is resolved on first use,
 * and is kept by the nested ConstantLinkage in a shared cell array. A failed resolution is cached
 * too, so every later call rethrows the same LinkageError.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

record IdentifiedModifier(Identifier key, AttributeModifier modifier) {

    // Keys are compared by value, modifiers by identity.
    @Override
    public boolean equals(Object other) {
        // The result is true only when other is an IdentifiedModifier with an equal key and the
        // same modifier object. The guard calls never change which value is returned, though each
        // can rethrow a cached LinkageError.
        boolean equal;
        check: {
            // The pattern match also rejects null, so equals(null) is false.
            if (other instanceof IdentifiedModifier identifiedModifier && key.equals(identifiedModifier.key)) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (keyLoopGuard() == 0) {
                            break;
                        }
                    }
                }
                // Two distinct modifiers with identical contents still leave the pairs unequal.
                if (modifier == identifiedModifier.modifier) {
                    if (branchGuard() == 0) {
                        while (true) {
                            if (exitGuard() == 0) {
                                break;
                            }
                        }
                    }
                    equal = true;
                    break check;
                }
            }
            // Every non-match lands here, and both exits from this point return false.
            equal = false;
            if (exitGuard() != 0) {
                return equal;
            }
        }
        while (true) {
            if (settleGuard() == 0) {
                break;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Equal pairs share an equal key and the same modifier, so they get equal hashes. With
        // multiplier m, key hash 3 and identity hash 10, the result is 3m + 10, wrapping on int
        // overflow.
        return hashMultiplier() * key.hashCode() + System.identityHashCode(modifier);
    }

    /**
     * Cell 1 is shared by every resolver below. A failed lookup is turned into a LinkageError by
     * failure and cached, so later calls rethrow it instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are a Lookup, a name, a requested type, then a long and an int, matching
        // the arguments each resolver passes to constant.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 0. On a miss, constant runs the bootstrap with this class's lookup, int as the
     * requested type, and this resolver's own long and int. Whatever value or error reaches the
     * cell first is what every later call gets.
     */
    private static int branchGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 4369629520625661261L,
                        -258662849), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 2, resolved the same way as branchGuard.
     */
    private static int keyLoopGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -2934826648368582381L,
                        824380765), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3, read on the non-match path and possibly on the match path.
     */
    private static int exitGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 5570959767765675804L,
                        948250716), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4, read before the final return.
     */
    private static int settleGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 4287892019048941301L,
                        1389676414), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5 holds the factor that hashCode applies to the key hash.
     */
    private static int hashMultiplier() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 2896958967601359166L,
                        -2025843162), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each resolved value, or the error raised while resolving it.
    private static final class ConstantLinkage {
        /**
         * There is one slot per resolver, and the length must exceed the highest index used, here
         * 5.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(6);
        }

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so among racing threads the first entry wins.
         * The re-read then hands that entry to each caller.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call and never cleared.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                Throwable cause = thrown;
                throw new BootstrapMethodError(cause);
            }

            return made;
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a non-Lookup first one. It then
         * passes the bootstrap's result through an identity handle of the requested type, so a
         * wrong type, or null for a primitive, fails there and is wrapped in BootstrapMethodError.
         * Errors pass through unchanged.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }

                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                Throwable cause = thrown;
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Reuses a LinkageError cause as it is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError, and sets the exception's cause, or the exception itself,
         * as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Object error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError) error;
        }

        /**
         * The cast to T is unchecked and erased, so any throwable leaves unchanged without a
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
