/*
 * A client-side Interaction entity that mirrors an InteractionSnapshot. The constructor restores
 * id, UUID, synced entity data, bounds, tick count, boarding cooldown and holder state from the
 * snapshot, and clientTick writes those same values back into it. A LeashHandles built in the
 * static initializer reads and writes a nested-class-typed field of Interaction through handles
 * found by FieldHandles. applyUpdate first offers events to VehicleSyncHandler and applies
 * EntityMessage data updates only when it does not take them. Names, the constructor parameter
 * count and guard ints come from bootstrap constants cached in a ten-slot cell array.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientEvent;
import ac.epsilon.EntityMessage;
import ac.epsilon.InteractionSnapshot;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.AABB;

final class SyncedInteraction extends Interaction implements EffectVariant {

    /**
     * This nested class of Interaction is found by name, and its type is used for the holder
     * field, the constructor and both getters below.
     */
    private static final Class holderClass = FieldHandles.findNestedClass(Interaction.class, stringConstant0());
    private static final LeashHandles handles;

    static {
        // The field is looked up with holderClass as its type, so every handle in handles works on
        // instances of that class.
        VarHandle holderField = FieldHandles.findVarHandle(Interaction.class, stringConstant1(), holderClass);
        // The array length comes from a cached constant. Slots 0 and 1 are set to UUID and long,
        // the argument types setHolderState passes to the factory.
        Class[] parameterTypes = new Class[parameterCount()];
        parameterTypes[0] = UUID.class;
        parameterTypes[1] = long.class;
        // The getters take no arguments and return UUID and long, the types getHolderState casts
        // their results to.
        handles = new LeashHandles(holderField,
                FieldHandles.findConstructor(holderClass, parameterTypes),
                FieldHandles.findMethodHandle(holderClass, stringConstant3(), UUID.class, new Class[0]),
                FieldHandles.findMethodHandle(holderClass, stringConstant4(), long.class, new Class[0]));
    }

    /**
     * The mutable snapshot is read by the constructor and overwritten on each clientTick.
     */
    private final InteractionSnapshot state;
    /**
     * Seeded from the snapshot bounds in the constructor, then used by clientTick to resolve
     * updated bounds.
     */
    private final EntityStateCache sync = new EntityStateCache();

    SyncedInteraction(ChunkManager chunks, InteractionSnapshot state) {
        // The entity type is looked up in the registry under a default-namespace identifier from
        // stringConstant5.
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(stringConstant5())), chunks);
        this.state = state;
        // Id and UUID are copied even when entityData is null. In that case the rest is skipped,
        // leaving bounds, ticks, cooldown and holder as the superclass constructor left them.
        setId(state.entityId);
        setUUID(state.uuid);
        if (state.entityData == null) {
            return;
        }
        EntityDataBridge.syncEntityData(this, state.entityData);
        sync.applyState(this, state.bounds);
        tickCount = state.tickCount;
        boardingCooldown = state.boardingCooldown;
        // A null holderState clears the holder field instead of building an object.
        handles.setHolderState(this, state.holderState);
    }

    @Override
    public Entity getEntity() {
        return this;
    }

    /**
     * Static, so bounds can be computed from a snapshot without building an entity.
     */
    static AABB boundingBoxOf(InteractionSnapshot state) {
        return EntityStateCache.toAABB(state.bounds);
    }

    @Override
    public void applyUpdate(ClientEvent event) {
        // An event that VehicleSyncHandler applies is not also treated as a data update. The guard
        // loop returns on its first pass when loopGuard is 0.
        if (VehicleSyncHandler.applyPacket(this, event)) {
            if (handledGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        // Only EntityMessage events reach EntityDataBridge; other events are ignored.
        if (event instanceof EntityMessage entityMessage) {
            EntityDataBridge.applyDataUpdate(this, entityMessage);
        }
    }

    @Override
    public void clientTick() {
        // packDirtyData receives the previous entityData, and its result replaces it.
        state.entityData = EntityDataBridge.packDirtyData(this, state.entityData);
        // The bounds come from the cache that the constructor seeded, and the result replaces the
        // stored bounds.
        state.bounds = sync.resolveState(this, state.bounds);
        state.tickCount = tickCount;
        state.boardingCooldown = boardingCooldown;
        // Reads back through the same handles the constructor used, giving null when no holder is
        // set.
        state.holderState = handles.getHolderState(this);
    }

    /**
     * Cell 0 holds the nested class name. It is first needed by the holderClass initializer, so a
     * linkage failure surfaces during class initialization.
     */
    private static String stringConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 610991800), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the string bootstrap handle, which is linked on the first string request.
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
     * Takes a lookup, name, expected type, a String and an int, and returns String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 holds the name of the holder field.
     */
    private static String stringConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        1025590967), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3 holds the length of the constructor parameter-type array, converted to int through
     * identity.
     */
    private static int parameterCount() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8759208068389537717L,
                        36265344), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4 holds the number bootstrap handle used by parameterCount and both guards.
     */
    private static MethodHandle numberBootstrap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(BootstrapHost.class, "", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Returns Object with a long and an int as its last two arguments.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 5 holds the name of the UUID getter.
     */
    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        -570983245), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6 holds the name of the timestamp getter.
     */
    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        720569947), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7 holds the path of the entity type identifier used by the constructor.
     */
    private static String stringConstant5() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -463596560), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 8. This value decides whether applyUpdate enters the guard loop.
     */
    private static int handledGuard() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -144425438077924644L,
                        35855905), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 9. The applyUpdate loop returns once this value is 0.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3520739128057972821L,
                        1650565231), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    // Resolves each bootstrap constant once and caches the value or the linkage error per cell.
    private static final class Linkage {
        /**
         * Ten slots, indexed 0 to 9, one for each constant method above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored entry wins, and later attempts read that entry back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link stays failed: the cached error is rethrown on each read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Validates a bootstrap-produced CallSite against the type in arguments[2] and wraps
         * non-Error failures.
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
                // Guards against handles whose first parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of arguments[2] forces the bootstrap result to the requested class, or
                // to int by unboxing.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective failure into the corresponding LinkageError, reusing a LinkageError
         * cause directly.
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
            // The cause is the inner cause if there is one, otherwise the reflective exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked generic cast rethrows any throwable without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
