/*
 * Converts PacketEvents equipment slots into Minecraft equipment slots through a single switch,
 * one case per slot constant. A slot with no case throws MatchException. Two integer constants,
 * supplied by a bootstrap method on BootstrapHost and cached in a static array, decide whether
 * SADDLE returns early and when the shared exit loop finishes.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Maps PacketEvents' {@link EquipmentSlot} to Minecraft's
 * {@link net.minecraft.world.entity.EquipmentSlot}.
 */
final class EquipmentSlotMapper {
    /**
     * Caches the array that values() returns, so it is built once when the class is initialized.
     */
    static final EquipmentSlot[] SLOTS = EquipmentSlot.values();

    private EquipmentSlotMapper() {}

    static net.minecraft.world.entity.EquipmentSlot toMinecraftSlot(EquipmentSlot slot) {
        net.minecraft.world.entity.EquipmentSlot result;
        // A null slot makes the enum switch throw NullPointerException before any case runs.
        switch (slot) {
            case MAIN_HAND:
                // MAIN_HAND maps to MAINHAND, and the armour cases below map by body part: BOOTS
                // to FEET, CHEST_PLATE to CHEST and HELMET to HEAD.
                result = net.minecraft.world.entity.EquipmentSlot.MAINHAND;
                break;
            case OFF_HAND:
                result = net.minecraft.world.entity.EquipmentSlot.OFFHAND;
                break;
            case BOOTS:
                result = net.minecraft.world.entity.EquipmentSlot.FEET;
                break;
            case LEGGINGS:
                result = net.minecraft.world.entity.EquipmentSlot.LEGS;
                break;
            case CHEST_PLATE:
                result = net.minecraft.world.entity.EquipmentSlot.CHEST;
                break;
            case HELMET:
                result = net.minecraft.world.entity.EquipmentSlot.HEAD;
                break;
            case BODY:
                result = net.minecraft.world.entity.EquipmentSlot.BODY;
                break;
            case SADDLE:
                result = net.minecraft.world.entity.EquipmentSlot.SADDLE;
                // Only SADDLE checks constant0; a nonzero value returns right away and skips the
                // loop below.
                if (constant0() != 0) {
                    return result;
                }
                break;
            default:
                // Any slot constant without a case ends here.
                throw new MatchException(null, null);
        }
        // Every other case reaches this loop, which exits once constant1 yields zero and then
        // returns the mapped slot.
        while (true) {
            if (constant1() == 0) {
                break;
            }
        }
        return result;
    }

    // Each constant is resolved once through the BootstrapHost bootstrap method and cached in its cell.
    private static int constant0() {
        // Cell 0 caches constant0, cell 1 the bootstrap handle and cell 2 constant1.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calling bootstrapHandle here also fills cell 1 on first use.
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4456563809587011838L,
                        -1666943934), null);
            } catch (LinkageError error) {
                // A resolution failure is stored too, so every later call rethrows that error.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds a static method named a on BootstrapHost with the exact bootstrapType
                // signature.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception so that it fits the LinkageError slot.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The five parameter types line up with the Lookup, name, Class, long and int arguments
        // passed by the constant methods.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7882733270655978957L,
                        -1441385441), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class Linkage {
        /**
         * Three cells, one for each cached value; each stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored in a cell is kept; a caller that loses a race gets the
            // stored Linkage, not its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Cached failures are rethrown on every call.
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
                // The bootstrap handle must have at least two parameters, and the first must be
                // Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result is checked against the requested type, here int.class, by invoking an
                // identity handle on it. Errors pass through, and any other Throwable is wrapped
                // in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and switches to IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError when the exception matches.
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
            // The cause is set to the original cause if present, otherwise to the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
