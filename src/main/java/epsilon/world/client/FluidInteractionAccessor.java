/*
 * Reads and rebuilds the fluid list inside an EntityFluidInteraction through VarHandles, and
 * converts between its elements and numeric fluid registry ids. The elements are instances of
 * EntityStateSync2.fluidInteractionClass. fluidId reads their Holder field, and setFluids creates
 * new ones with their single-Holder constructor, then passes each to EntityStateSync2.setFluidData
 * for height and flowing state. The field names and an error message come from a bootstrap method
 * on BootstrapHost. The Linkage cells cache each result, or the LinkageError raised while
 * resolving it.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.FluidEntry;
import ac.epsilon.client.FieldHandles;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.material.Fluid;

final class FluidInteractionAccessor {

    /**
     * Both handles target EntityFluidInteraction fields; their names are resolved in cells 0 and 2
     * while the class is initialized.
     */
    private static final VarHandle fluidList = FieldHandles.findVarHandle(EntityFluidInteraction.class, linkedConstant0(), List.class);
    private static final VarHandle fluidMap = FieldHandles.findVarHandle(EntityFluidInteraction.class, linkedConstant1(), Reference2ObjectMap.class);

    /**
     * These two use EntityStateSync2.fluidInteractionClass, so EntityStateSync2 is initialized
     * before this class can finish initializing.
     */
    private static final VarHandle fluidHolder = FieldHandles.findVarHandle(EntityStateSync2.fluidInteractionClass, linkedConstant2(), Holder.class);
    private static final MethodHandle holderConstructor = FieldHandles.findConstructor(EntityStateSync2.fluidInteractionClass, net.minecraft.core.Holder.class);

    private FluidInteractionAccessor() {
    }

    /**
     * The field is read again on each call, so the count always matches the list currently stored
     * in the interaction.
     */
    static int fluidCount(EntityFluidInteraction interaction) {
        return ((List<?>) fluidList.get(interaction)).size();
    }

    /**
     * Valid indexes run from 0 to fluidCount minus one. Elements are returned untyped, to be
     * passed on to fluidId.
     */
    static Object getFluid(EntityFluidInteraction interaction, int index) {
        return ((List<?>) fluidList.get(interaction)).get(index);
    }

    static int fluidId(Object object, int index) {
        // object must be a fluidInteractionClass instance, such as one returned by getFluid. The
        // Holder's value is mapped to its registry id, the same id setFluids turns back into a
        // fluid with byId.
        Fluid fluid = (Fluid) ((Holder) fluidHolder.get(object)).value();
        return BuiltInRegistries.FLUID.getId(fluid);
    }

    static Map getFluidMap(EntityFluidInteraction interaction) {
        // Returns the map object stored in the field itself, not a copy.
        return (Map<?, ?>) fluidMap.get(interaction);
    }

    static void setFluids(EntityFluidInteraction interaction, List<FluidEntry> list) {
        // The list is emptied and refilled in place rather than replaced, so code holding the same
        // list object sees the new contents. An empty input leaves it empty.
        final List<Object> current = (List<Object>) fluidList.get(interaction);
        current.clear();
        for (FluidEntry entry : list) {
            // The numeric id from the entry is looked up in the fluid registry and wrapped as a
            // Holder, which is the one argument the element constructor takes.
            final Holder holder = BuiltInRegistries.FLUID.wrapAsHolder(BuiltInRegistries.FLUID.byId(entry.fluidId()));
            try {
                // If the constructor or setFluidData throws, the list keeps only the elements
                // added before the failure, because it was already cleared.
                final Object fluidObject = holderConstructor.invoke(holder);
                EntityStateSync2.setFluidData(fluidObject, entry.height(), entry.flowing());
                current.add(fluidObject);
            } catch (Throwable e) {
                // The message is resolved only when a failure happens, in cell 4.
                throw new IllegalStateException(linkedConstant3(), e);
            }
        }
    }

    private static String linkedConstant0() {
        // Cell 0 holds the name of the list field; a cached error is rethrown by get.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -526983203), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle linkedHandle() {
        // All four constants share this cell, so once a lookup has been stored, later calls reuse
        // it instead of searching BootstrapHost again.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", linkedType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter types match the five arguments each constant call passes; the result is a
     * String.
     */
    private static MethodType linkedType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedConstant1() {
        // Cell 2 holds the name of the map field.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -240650006), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedConstant2() {
        // Cell 3 holds the name of the Holder field in fluidInteractionClass.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -1347247170), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedConstant3() {
        // Cell 4 holds the message used when rebuilding the fluid list fails.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(linkedHandle(), MethodHandles.lookup(), "", String.class, "", -665298919), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each resolved constant or handle, or the linkage error raised while resolving it.
    private static final class Linkage {

        /**
         * Five cells: 0, 2, 3 and 4 hold resolved strings, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins, so every thread sees the same value or error for a
            // cell, even if several resolve it at once.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure on every call, so a name that failed once is never retried.
         */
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
                // Rejects a bootstrap whose first parameter is not a Lookup or that has fewer than
                // two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2] casts the result. A non-String result
                // raises ClassCastException, which is wrapped below in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A reflective exception maps to the matching LinkageError subtype, and
            // IncompatibleClassChangeError covers any other kind. The original exception, or its
            // cause if present, becomes the new error's cause.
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
