/*
 * Hands out ChunkManager instances, reusing a released one that matches the context, resolved
 * dimension and normalized shape, or building a new one otherwise. acquire and acquireDefault
 * differ only in the EntityTrackerHolder they build and whether a callback is passed. Both lead
 * into acquireWith, which binds the chosen manager before returning it. release returns managers
 * to a bounded list, evicting the oldest when it is full. The starting capacity, the pool limit
 * and the loop flags are int constants, each fetched once through a bootstrap method on
 * BootstrapHost and cached per slot in Linkage.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientCallback;
import ac.epsilon.ClientContext;
import ac.epsilon.Shape;
import ac.epsilon.Viewport;
import ac.epsilon.inventory.client.InventoryView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The pool list is shared state: acquireWith removes a matched entry from it and release appends
 * to it.
 */
final class SessionPool {
    private static final int defaultSize = loadDefaultSize();

    private final ClientWorldState factory;
    /**
     * A raw list of released ChunkManager values that are cast back on read. Its starting capacity
     * comes from slot 2 and has no bearing on the limit that release enforces.
     */
    private final ArrayList pool = new ArrayList<>(initialPoolCapacity());

    SessionPool(ClientWorldState factory) {
        this.factory = factory;
    }

    /**
     * Uses a server-side holder and the caller's callback. The lambda wraps acquireDefault, so
     * that method runs only if and when the holder calls the supplier.
     */
    ChunkManager acquire(ClientContext context, InventoryView view, ClientCallback callback) {
        return acquireWith(context, view, EntityTrackerHolder.createServerHolder(context, () -> acquireDefault(context, view)), callback);
    }

    /**
     * Like acquire, but with a client-side holder and no callback. Its supplier calls
     * acquireDefault again, so any fallback it triggers is built the same way.
     */
    ChunkManager acquireDefault(ClientContext context, InventoryView view) {
        return acquireWith(context, view, EntityTrackerHolder.createClientHolder(context, () -> acquireDefault(context, view)), null);
    }

    /**
     * Runs in a fixed order: resolve the dimension, pick a shape, normalize it, reuse or build a
     * manager, then bind. The shape comes from the view's tooltip context when no viewport is
     * current, and from the viewport otherwise.
     */
    ChunkManager acquireWith(ClientContext context, InventoryView view, EntityTrackerHolder entities, ClientCallback callback) {
        DimensionInfo dimension = factory.resolveDimension(context, view);
        Viewport viewport = context.viewport.current();
        // The flag constants come from the bootstrap; the empty loops spin while a flag is non-zero.
        Shape shape;
        if (viewport == null) {
            if (flagTwo() == 0) {
                while (flagThree() != 0) {
                }
            }
            shape = view.tooltipContext();
            while (flagFour() != 0) {
            }
        } else {
            shape = viewport.shape();
            if (flagTwo() == 0) {
                while (flagFour() != 0) {
                }
            }
        }
        // Both the pool search and a new manager's key use this normalized shape, not the raw one.
        Shape normalized = shape.getSelf();
        ChunkManager manager = null;
        // Scans from the end, where release appends, so the most recently released match is
        // reused. The loop stops at the first match, and remove takes that manager out of the
        // pool. Example: pool [a, b, c] with a and c matching returns c and leaves [a, b].
        for (int i = pool.size() - 1; i >= 0 && manager == null; i--) {
            if (((ChunkManager) pool.get(i)).matches(context, dimension, normalized)) {
                manager = (ChunkManager) pool.remove(i);
            }
        }
        if (manager == null) {
            if (flagFive() == 0) {
                while (flagFour() != 0) {
                }
            }
            // A fresh manager holds this pool and the factory, and its key comes from the same
            // context, dimension and shape used in the search.
            manager = new ChunkManager(this, factory, CacheKeys.of(context, dimension, normalized));
            // This branch binds with the same arguments as the common path below and only returns
            // earlier.
            if (flagThree() != 0) {
                manager.bind(context, view, entities, callback);
                return manager;
            }
        }
        while (flagFive() != 0) {
        }
        // The manager is bound to this call's view, holder and callback before it is returned,
        // whether it was reused or new.
        manager.bind(context, view, entities, callback);
        return manager;
    }

    /**
     * Keeps the list bounded: when the size has reached maxPoolSize, the oldest entry at index 0
     * is dropped, then the manager is appended. Example: with limit 3 and pool [a, b, c],
     * releasing d gives [b, c, d].
     */
    void release(ChunkManager manager) {
        if (pool.size() == maxPoolSize()) {
            pool.removeFirst();
        }
        pool.add(manager);
    }

    /**
     * Reads the slot 0 int constant during class initialization. A cached LinkageError is rethrown
     * here as it is for every other slot.
     */
    private static int loadDefaultSize() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4312827253923311301L,
                        -578166057), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds BootstrapHost.a with the five-parameter shape from bootstrapType and caches the handle
     * in slot 1. failure converts reflective exceptions, so the slot always stores either a handle
     * or a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Read once per instance when the pool field is initialized, but resolved through the
     * bootstrap only on the first read.
     */
    private static int initialPoolCapacity() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3326488570384432167L,
                        -7820596), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * flagTwo through flagFive read slots 3 to 6 and are only ever compared with zero in
     * acquireWith. Like the other accessors, each resolves once and then returns its cached value.
     */
    private static int flagTwo() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7473774513750493078L,
                        809124415), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flagThree() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -490472936746096306L,
                        575673120), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flagFour() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -9200139811182838969L,
                        65449197), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flagFive() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1413138640895182016L,
                        442426770), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The limit used by release, which compares it with == against the current size.
     */
    private static int maxPoolSize() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3983843749466082979L,
                        -1276458653), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each bootstrapped value (or its linkage failure) once per slot.
    private static final class Linkage {
        /**
         * Slots are 0 for defaultSize, 1 for the bootstrap handle, 2 for the capacity, 3 to 6 for
         * the flags and 7 for the pool limit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Uses compareAndSet against null, so the first stored entry for a slot stays for good and
         * every caller receives it.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call; no new link attempt is made.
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

        /**
         * Rejects a bootstrap that does not take a Lookup first. It calls the bootstrap and
         * converts the result through identity of the requested class. Non-Error throwables become
         * BootstrapMethodError, so the accessors' LinkageError catches cover every failure.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a cause that is already a LinkageError. Otherwise it builds IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception, or
         * IncompatibleClassChangeError by default, and chains the cause, or the exception itself
         * when there is none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
