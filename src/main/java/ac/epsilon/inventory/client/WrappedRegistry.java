/*
 * Builds a frozen registry that answers name, value and id lookups from the private maps of a
 * shared MappedRegistry while holding its own STAND_ALONE copy of every entry. The constructor
 * reads the shared registry's maps through VarHandles, fills this registry's by-id list and by-key
 * map with StandAloneHolder copies, binds tags from a network payload and freezes. Lookups that
 * pass through holder.key() go to this registry's inherited key lookup, while getId,
 * containsKey(Identifier) and keySet answer straight from the shared maps. Field names and guard
 * ints come lazily from BootstrapHost and are cached in Linkage cells.
 */
package ac.epsilon.inventory.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

final class WrappedRegistry extends MappedRegistry {
    /**
     * Each field name is resolved while the class initializes, in declaration order, so the name
     * cells and the string bootstrap in cell 1 are filled before any constructor runs.
     */
    private static final VarHandle byIdHandle = FieldHandles.findVarHandle(
        MappedRegistry.class,
        byIdFieldName(),
        ObjectList.class
    );
    private static final VarHandle byKeyHandle = FieldHandles.findVarHandle(
        MappedRegistry.class,
        byKeyFieldName(),
        Map.class
    );
    private static final VarHandle holdersByNameHandle = FieldHandles.findVarHandle(
        MappedRegistry.class,
        holdersByNameFieldName(),
        Map.class
    );
    private static final VarHandle holdersByValueHandle = FieldHandles.findVarHandle(
        MappedRegistry.class,
        holdersByValueFieldName(),
        Map.class
    );
    private static final VarHandle idMapHandle = FieldHandles.findVarHandle(
        MappedRegistry.class,
        idMapFieldName(),
        Reference2IntMap.class
    );

    /**
     * These three fields hold the shared registry's own map objects, not copies, so entries it
     * gains later show up in name, value and id lookups here but not in this registry's by-id and
     * by-key storage.
     */
    private final Map<Identifier, Holder.Reference<Object>> holdersByName;
    private final Map<Object, Holder.Reference<Object>> holdersByValue;
    private final Reference2IntMap<Object> idsByValue;

    /**
     * sharedRegistry must be a MappedRegistry at runtime, since the VarHandle reads below treat it
     * as one.
     */
    WrappedRegistry(Registry sharedRegistry, TagNetworkSerialization.NetworkPayload tagPayload) {
        // Only key and lifecycle come from the shared registry through super; entries are copied
        // below.
        super(sharedRegistry.key(), sharedRegistry.registryLifecycle());
        this.holdersByName = (Map) holdersByNameHandle.get(sharedRegistry);
        this.holdersByValue = (Map) holdersByValueHandle.get(sharedRegistry);
        this.idsByValue = (Reference2IntMap) idMapHandle.get(sharedRegistry);

        // byId and byKey are this instance's inherited storage, filled directly so each
        // StandAloneHolder keeps the shared holder's key and value, in listing order.
        ObjectList<Holder.Reference<Object>> byId = (ObjectList) byIdHandle.get(this);
        Map<ResourceKey<Object>, Holder.Reference<Object>> byKey = (Map) byKeyHandle.get(this);

        sharedRegistry.listElements().forEach(holder -> {
            StandAloneHolder standAloneHolder = new StandAloneHolder(this, (Holder.Reference) holder);
            byId.add(standAloneHolder);
            byKey.put(standAloneHolder.key(), standAloneHolder);
        });

        // Tags are resolved against this registry, so the copies must be in place first; freeze
        // comes last and closes the registry to further registration.
        this.bindTags(tagPayload.resolve(this).tags());
        this.freeze();
    }

    /**
     * Reads the shared id map, so ids match the shared registry; a value it lacks gets the map's
     * default return value.
     */
    @Override
    public int getId(Object value) {
        return this.idsByValue.getInt(value);
    }

    /**
     * Returns null for a value the shared registry does not hold; either way the guards only
     * decide whether the spinGuard loop runs before the same identifier is returned.
     */
    @Override
    public Identifier getKey(Object value) {
        Holder.Reference<Object> holder = this.holdersByValue.get(value);
        Identifier identifier;
        if (holder == null) {
            identifier = null;
        } else {
            identifier = holder.key().identifier();
            if (exitGuard() != 0) {
                return identifier;
            }
        }
        while (true) {
            if (spinGuard() == 0) {
                break;
            }
        }
        return identifier;
    }

    /**
     * Key of the shared holder for this value, or empty when there is none; as in getKey, no guard
     * outcome changes the returned Optional.
     */
    @Override
    public Optional<ResourceKey<Object>> getResourceKey(Object value) {
        Holder.Reference<Object> holder = this.holdersByValue.get(value);
        Optional<ResourceKey<Object>> resourceKey;
        if (holder == null) {
            if (entryGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            resourceKey = Optional.empty();
        } else {
            resourceKey = Optional.of(holder.key());
            if (returnGuard() != 0) {
                return resourceKey;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return resourceKey;
    }

    /**
     * Looks the name up in the shared map and returns the shared holder's value, or null when the
     * name is unknown.
     */
    public Object getValue(Identifier location) {
        Holder.Reference<Object> holder = this.holdersByName.get(location);
        Object value;
        if (holder == null) {
            if (entryGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            value = null;
        } else {
            value = holder.value();
            if (returnGuard() != 0) {
                return value;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return value;
    }

    /**
     * A known name is turned into its key and resolved by this registry's own key lookup, so the
     * result comes from the entries copied here rather than from the shared holder.
     */
    @Override
    public Optional<Object> get(Identifier location) {
        Holder.Reference<Object> holder = this.holdersByName.get(location);
        Optional<Object> result;
        if (holder == null) {
            if (entryGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            result = Optional.empty();
        } else {
            result = this.get(holder.key());
            if (returnGuard() != 0) {
                return result;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Answers from the shared name map, so names the shared registry gains after construction
     * count as present.
     */
    public boolean containsKey(Identifier location) {
        return this.holdersByName.containsKey(location);
    }

    /**
     * Read-only view over the shared name map; it reflects later changes there and throws on any
     * attempt to modify it.
     */
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(this.holdersByName.keySet());
    }

    /**
     * A value the shared registry knows is returned as this registry's holder for its key; any
     * other object is wrapped with Holder.direct.
     */
    @Override
    public Holder wrapAsHolder(Object object) {
        Holder.Reference<Object> holder = this.holdersByValue.get(object);
        Holder wrapped;
        if (holder == null) {
            if (entryGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) {
                        break;
                    }
                }
            }
            wrapped = Holder.direct(object);
        } else {
            // orElseThrow raises NoSuchElementException when the shared registry has the value but
            // this registry has no entry for its key, as for a value added after construction.
            wrapped = (Holder) this.get(holder.key()).orElseThrow();
            if (exitGuard() != 0) {
                return wrapped;
            }
        }
        while (true) {
            if (returnGuard() == 0) {
                break;
            }
        }
        return wrapped;
    }

    /**
     * Every key this registry contains reports RegistrationInfo.BUILT_IN and any other key gives
     * empty; the guard loop does not affect the result.
     */
    @Override
    public Optional<RegistrationInfo> registrationInfo(ResourceKey key) {
        Optional<RegistrationInfo> info;
        if (this.containsKey(key)) {
            if (entryGuard() == 0) {
                while (true) {
                    if (returnGuard() == 0) {
                        break;
                    }
                }
            }
            info = Optional.of(RegistrationInfo.BUILT_IN);
        } else {
            info = Optional.empty();
        }
        return info;
    }

    /**
     * Resolved once into cell 0 for byIdHandle; a LinkageError is cached and rethrown instead,
     * which fails class initialization.
     */
    private static String byIdFieldName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -432126642),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Caches the BootstrapHost string bootstrap in cell 1; reflective failures become
     * LinkageErrors through Linkage.failure so they can be cached.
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

    /**
     * Cell 2, the field name used by byKeyHandle.
     */
    private static String byKeyFieldName() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1302757087),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3, for holdersByNameHandle.
     */
    private static String holdersByNameFieldName() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 993386536),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4, for holdersByValueHandle.
     */
    private static String holdersByValueFieldName() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1924916385),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5, for idMapHandle.
     */
    private static String idMapFieldName() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1898487990),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    // Values resolved through BootstrapHost that only steer the control flow above.
    private static int exitGuard() {
        // Cell 6; computed through intBootstrap on first use, and a racing thread's duplicate
        // result is dropped by keep.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 1524925422615016385L,
                        1083546573),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7; the int bootstrap returns Object, which Linkage.constant unboxes to int for the
     * guard methods.
     */
    private static MethodHandle intBootstrap() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                    MethodHandles.lookup().findStatic(BootstrapHost.class, "", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int spinGuard() {
        // Cell 8, polled in the lookup loops until it yields 0.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 8515237383288671707L,
                        -1179359077),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entryGuard() {
        // Cell 9, which decides whether a lookup miss runs the spinGuard loop.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 5198148481365702934L,
                        -1929777171),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int returnGuard() {
        // Cell 10, which can end a lookup early with its result already computed.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                    Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 4210893648066583053L,
                        -1257605205),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Lazily resolved bootstrap results, cached per cell together with any linkage failure.
     */
    private static final class Linkage {
        /**
         * Eleven slots, indices 0 to 10, each written at most once by keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet fails when the slot is already set, and the stored
         * Linkage is returned either way, so all callers see one value or error per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * An error cached at linkage is thrown again on every call and never retried.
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
         * Calls the bootstrap with the arguments and adapts its result to the class in
         * arguments[2]; a bootstrap whose first parameter is not a Lookup, or a result that cannot
         * be adapted, surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType bootstrapType = bootstrap.type();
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
         * Prefers a LinkageError cause; otherwise picks the Error matching the reflective
         * exception type, falling back to IncompatibleClassChangeError, and chains the cause or
         * the exception itself.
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
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
