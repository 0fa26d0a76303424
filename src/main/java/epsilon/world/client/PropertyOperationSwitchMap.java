/*
 * Builds a lookup table from each attribute-modifier operation of the packet library to a case
 * number, for switching on an operation by its ordinal. ADDITION gets 1, and the two multiply
 * operations get numbers resolved through a static bootstrap method on BootstrapHost, all during
 * class initialization. An operation left unset keeps 0. The nested ConstantLinkage caches each
 * resolved number, or its error, in its own cell.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class PropertyOperationSwitchMap {
    // Maps each modifier operation's ordinal to its switch case number.
    static final int[] $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerUpdateAttributes$PropertyModifier$Operation = new int[WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.values().length];

    static {
        // Each assignment has its own try, so an operation constant missing at run time, which
        // surfaces as NoSuchFieldError, leaves only its own slot at 0 while the rest are still
        // filled.
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerUpdateAttributes$PropertyModifier$Operation[WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.ADDITION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Other LinkageErrors from multiplyBaseCode, such as a BootstrapMethodError, are not
            // caught here and stop the class from initializing.
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerUpdateAttributes$PropertyModifier$Operation[WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.MULTIPLY_BASE.ordinal()] = multiplyBaseCode();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerUpdateAttributes$PropertyModifier$Operation[WrapperPlayServerUpdateAttributes.PropertyModifier.Operation.MULTIPLY_TOTAL.ordinal()] = multiplyTotalCode();
        } catch (NoSuchFieldError e) {}
    }

    /**
     * Cell 0. On a miss, constant invokes the bootstrap with this class's lookup, int as the
     * requested type, and this resolver's own long and int. The int or the error is cached for all
     * later calls.
     */
    private static int multiplyBaseCode() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6978210075149421055L,
                        413551516), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 is reached by both resolvers. A ReflectiveOperationException from the lookup becomes
     * a LinkageError through failure before it is cached.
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
        // This has the same shape as the bootstrap type in IdentifiedModifier: lookup, name, type,
        // long and int, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2, following the same pattern as multiplyBaseCode.
     */
    private static int multiplyTotalCode() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -6968858460952002747L,
                        -1034268792), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each resolved value, or the error raised while resolving it.
    private static final class ConstantLinkage {
        /**
         * There are three slots, indices 0 to 2, one per resolver.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(3);
        }

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // A value already in the cell is kept, and the return re-reads the cell so all callers
            // see one entry.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached number or throws the cached error; the error is thrown again on every
         * call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Requires a CallSite whose target type equals arguments[2]. Throwables other than Error
         * are wrapped in BootstrapMethodError.
         */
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
         * The identity handle of int.class converts the bootstrap's Object result to int. A result
         * that cannot be unboxed to int, including null, fails there, and the exception is
         * rethrown as BootstrapMethodError.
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
         * The new error's cause is set to the reflective exception's own cause when there is one,
         * otherwise to the exception itself.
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
         * The generic cast is erased, so the throwable is rethrown unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
