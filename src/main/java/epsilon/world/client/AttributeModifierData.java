/*
 * Wraps an AttributeModifier in a record that converts it to a plain Object[] and back. The id is
 * stored as its string form, the amount as raw long bits so the exact double survives, and the
 * operation as its enum name. The array length and the operation's slot are not literals.
 * constantInt0, constantInt1 and constantInt2 each resolve an int once by calling a static
 * bootstrap method on BootstrapHost. LinkCell caches that value, or the LinkageError it raised, in
 * a shared atomic array under a fixed id, so a failure is rethrown on later calls instead of
 * retried.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.CachedModifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

record AttributeModifierData(AttributeModifier modifier) implements CachedModifier {
    @Override
    public Object serialize() {
        // The length from constantInt0 must exceed both 1 and the operation slot from
        // constantInt1, or the stores below throw ArrayIndexOutOfBoundsException.
        final Object[] slots = new Object[constantInt0()];
        slots[0] = this.modifier.id().toString();
        slots[1] = Double.doubleToRawLongBits(this.modifier.amount());
        slots[constantInt1()] = this.modifier.operation().name();
        return slots;
    }

    /**
     * Expects an array shaped like serialize's output: a non-array or a wrongly typed slot throws
     * ClassCastException, and an unknown operation name makes valueOf throw
     * IllegalArgumentException. The operation is read from the slot given by constantInt2, so a
     * round trip only works when that equals constantInt1.
     */
    public static AttributeModifierData deserialize(Object object) {
        final Object[] slots = (Object[]) object;
        return new AttributeModifierData(new AttributeModifier(
                Identifier.parse((String) slots[0]),
                Double.longBitsToDouble((long) slots[1]),
                AttributeModifier.Operation.valueOf((String) slots[constantInt2()])
        ));
    }

    /**
     * Resolves in cell 0 by passing this class's lookup, the name "a", int.class and the two
     * numbers below to LinkCell.constant. Any LinkageError, including one from bootstrapHandle, is
     * cached in its place and rethrown by get on every later call.
     */
    private static int constantInt0() {
        var id = 0;
        var identifier = 1536662598994292901L;
        var expected = -913362975;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 1 caches the handle to BootstrapHost's static method a; failure turns a reflective
     * exception into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        var id = 1;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                result = LinkCell.keep(id, null, LinkCell.failure(thrown));
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType bootstrapType() {
        var parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantInt1() {
        var id = 2;
        var identifier = 4860424190197515433L;
        var expected = -774862436;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    private static int constantInt2() {
        var id = 3;
        var identifier = -1574532840213135852L;
        var expected = -2118725613;
        LinkCell result = LinkCell.cells.get(id);
        if (result == null) {
            try {
                result = LinkCell.keep(id, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, identifier, expected), null);    
            } catch (LinkageError thrown) {
                result = LinkCell.keep(id, null, thrown);
            }
        }
        return (int) result.get();
    }

    /**
     * Each cell holds a resolved value or the error its resolution raised; the 4 slots match ids 0
     * to 3 used above.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored for an id, and the get that follows
            // returns it, so racing threads all see one value or one error.
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                var type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is the requested type; passing the Object result through identity of
                // that type unboxes it, so an Integer yields an int, and an unconvertible value
                // throws ClassCastException.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A wrapped LinkageError is returned as it is. Otherwise NoSuchMethodException maps to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
         * IllegalAccessError and anything else to IncompatibleClassChangeError, keeping the
         * message.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError error) return error;
            var result = cause instanceof IllegalAccessException
                ? new IllegalAccessError(cause.getMessage())
                : new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
