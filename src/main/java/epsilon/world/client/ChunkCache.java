/*
 * Hands out ReadOnlyChunk views of ChunkColumn objects and caches them by object identity. If the
 * position checker in the TickRateMath data reports something inside the column, a fresh view
 * carrying that checker is built and never stored. Otherwise a view is taken from the identity
 * map, or created and stored. When the map has reached the cap before a store, entries whose
 * column is no longer the one data.getChunk returns for its coordinates are evicted first. The cap
 * and the guard values come from a bootstrap method on BootstrapHost, resolved on first use and
 * kept per slot in ConstantLinkage cells.
 */
package epsilon.world.client;

import ac.epsilon.TickRateMath;
import ac.epsilon.ChunkColumn;
import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.PalettedContainerFactory;

final class ChunkCache {
    /**
     * Filled during class initialisation through cacheLimit, which stores the value in cell 0.
     * getChunk calls cacheLimit() directly and reads that same cell, so both see one value.
     */
    private static final int CACHE_LIMIT = cacheLimit();

    /**
     * Identity keys: two distinct column objects get separate entries even if they are equal. A
     * column that data has replaced with a new object stays here as a stale key until a sweep
     * drops it.
     */
    private final Map<ChunkColumn, ReadOnlyChunk> chunks = new IdentityHashMap<>();

    /**
     * Needs data non-null, because data is dereferenced before any other check. Returns either an
     * uncached checker-backed view or the single cached plain view for this exact column object.
     */
    ReadOnlyChunk getChunk(TickRateMath data, ChunkColumn chunk, PalettedContainerFactory containers) {
        if (data.getPositionChecker() != null) {
            // Guard loops like this one only read cached constants from the ConstantLinkage cells.
            // They touch neither the map nor the result.
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            // Checker-backed views are returned without being stored. A later call for the same
            // column, when the checker reports nothing there, therefore still gets the plain
            // cached view and never this one.
            if (data.getPositionChecker().containsAnyInChunk(chunk.chunkX(), chunk.chunkZ())) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (sweepGuard() == 0) {
                            break;
                        }
                    }
                }
                return new ReadOnlyChunk(data.getWorld(), chunk, containers, data.getPositionChecker());
            }
        }

        // The map lookup uses identity, so a miss happens for each new column object, even at
        // coordinates already cached.
        ReadOnlyChunk result = chunks.get(chunk);
        if (result == null) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            // The sweep runs only on a miss with a full map. For example, with a cap of 3 and
            // three entries, a miss for a fourth column first sweeps. If no entry is stale,
            // nothing is removed and the store below still grows the map past the cap.
            if (chunks.size() >= cacheLimit()) {
                if (sweepGuard() == 0) {
                    while (true) {
                        if (sweepGuard() == 0) {
                            break;
                        }
                    }
                }
                // Removing through keySet removes the whole map entry. An entry is stale when
                // data.getChunk at the key's coordinates returns a different object, and that
                // includes null.
                chunks.keySet().removeIf(candidate -> {
                    boolean stale;
                    if (data.getChunk(candidate.chunkX(), candidate.chunkZ()) != candidate) {
                        if (loopGuard() == 0) {
                            while (true) {
                                if (branchGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        stale = true;
                    } else {
                        stale = false;
                    }
                    return stale;
                });
            }
            // A null visitor makes this a plain view with no synthetic blocks, matching the
            // non-checker path that led here.
            result = new ReadOnlyChunk(data.getWorld(), chunk, containers, null);
            chunks.put(chunk, result);
            // Both return paths hand back the same newly stored view.
            if (loopGuard() != 0) {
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
     * Resolves the cap once. It calls the constant bootstrap with a lookup, a name, int.class and
     * two numeric arguments, and the result is unboxed to int. A LinkageError is stored in cell 0,
     * so every later call rethrows that same error.
     */
    private static int cacheLimit() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class,
                        5356993947709415688L, 1331528549), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static bootstrap on BootstrapHost that has the type built below, and caches the
     * handle in cell 1. Reflective failures are turned into LinkageErrors by failure() before they
     * are cached.
     */
    private static MethodHandle constantBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BootstrapHost.class, "", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type is (Lookup, String, Class, long, int) returning Object, and it must match the
     * bootstrap method exactly or findStatic fails.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Guard values resolved through the bootstrap; each loop above spins until its guard reads zero.
    private static int branchGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class,
                        -4024658637963239674L, 627856393), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class,
                        1026920513461191455L, 1881067665), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sweepGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class,
                        5397663065470227587L, 73965296), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class,
                        -2394971855417082223L, -1099951638), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily resolved bootstrap results, each cached once in its own cell.
    private static final class ConstantLinkage {
        /**
         * Six slots: 0 holds the cap, 1 the bootstrap handle, and 2 to 5 the four guards. A slot
         * stays null until its first resolution.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. A thread that loses a race discards its
         * own result and returns the stored one, so every caller of a slot sees the same value or
         * error.
         */
        static ConstantLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new ConstantLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A failed slot throws its cached error instance on every read rather than retrying the
         * resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linkage = bootstrap.invokeWithArguments(arguments);
                if (!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) linkage;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap whose first parameter is not Lookup or that has fewer than two
         * parameters. The result then goes through an identity handle for the requested class, so
         * a wrong type fails with ClassCastException, which is wrapped in BootstrapMethodError.
         * Errors pass through unchanged.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to the matching
         * error: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other to
         * IncompatibleClassChangeError. The cause is set to the original cause, or to the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
