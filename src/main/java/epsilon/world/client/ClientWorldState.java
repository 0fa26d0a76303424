/*
 * Keeps per-client caches of a resolved dimension, a WorldBorder and a Scoreboard, and rebuilds
 * each one only when its inputs differ from the last ones seen. resolveDimension keys on the
 * frozen registry instance plus the dimension and type names. updateWorldBorder keys on a
 * BorderSettings record, and updateScoreboard keys on the tracker's team map and membership
 * listener. Several branches, and the border sampling, read int and float values fetched once
 * through a bootstrap method on BootstrapHost and stored in shared LinkageCell slots. A slot that
 * failed to link rethrows its stored LinkageError on every later read. The instance fields are
 * plain and unsynchronized, so calls on one instance should come from a single thread.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.BorderSource;
import ac.epsilon.ClientContext;
import ac.epsilon.DimensionData;
import ac.epsilon.EntityTracker;
import ac.epsilon.inventory.client.InventoryView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Caches the dimension, world border and scoreboard built from client data.
 */
final class ClientWorldState {
    /**
     * Null until the first resolveDimension call, then replaced whenever the registry instance or
     * either name changes.
     */
    private DimensionInfo dimensionInfo;
    /**
     * Created once with the instance; getChunkCache hands out this same object for the whole life
     * of the instance.
     */
    private final ChunkCache chunkCache = new ChunkCache();
    /**
     * Inputs the current worldBorder was built from. It is null before the first update, and
     * equals(null) on a record is false, so the first call always builds a border.
     */
    private BorderSettings borderSettings;
    /**
     * Replaced by a new object on each change rather than mutated, so a border returned earlier
     * keeps its old settings.
     */
    private WorldBorder worldBorder;
    /**
     * Null until the first updateScoreboard call; replaced as a whole on each rebuild.
     */
    private TeamSnapshot teamState;

    /**
     * Returns the cached DimensionInfo only when the registry is the same instance and both the
     * dimension name and the type name match; otherwise it builds, caches and returns a new one.
     * If parsing or lookup throws, the field is never assigned and the previous cache stays in
     * place.
     */
    DimensionInfo resolveDimension(
            ClientContext ctx,
            InventoryView view) {
        RegistryAccess.Frozen registries = view.registryAccess();
        DimensionData dimension = ctx.world.dimension();

        check:
        {
            // Identity comparison: a new frozen registry invalidates the cache even if its
            // contents are equal.
            if (dimensionInfo != null && dimensionInfo.registry() == registries) {
                // Linked-constant guards: each loop spins while its constant is non-zero.
                if (linkedConstant0() == 0) {
                    while (linkedConstant1() != 0) {
                    }
                }
                // If the name matches but the type name differs, control leaves the block either
                // by the break or by falling through the final loop; both paths reach the rebuild
                // below.
                if (dimensionInfo.name().equals(dimension.name())) {
                    if (dimensionInfo.typeName().equals(dimension.typeName())) {
                        return dimensionInfo;
                    }
                    if (linkedConstant2() != 0) {
                        break check;
                    }
                }
            }
            while (linkedConstant3() != 0) {
            }
        }
        // Both names are parsed as identifiers. For example, minecraft:the_nether becomes a key in
        // the DIMENSION registry, and the type name is resolved the same way in DIMENSION_TYPE.
        // getOrThrow fails if that type is not registered.
        dimensionInfo = new DimensionInfo(
                registries,
                dimension.name(),
                dimension.typeName(),
                ResourceKey.create(
                        Registries.DIMENSION, Identifier.parse(dimension.name())
                ),
                registries.lookupOrThrow(
                        Registries.DIMENSION_TYPE
                ).getOrThrow(
                        ResourceKey.create(
                                Registries.DIMENSION_TYPE,
                                Identifier.parse(dimension.typeName())
                        )
                )
        );
        return dimensionInfo;
    }

    ChunkCache getChunkCache() {
        return chunkCache;
    }

    /**
     * Samples the source into a record, taking the size from sizeAt at a float read through
     * linkedConstant4, and rebuilds the border only when the record differs by value. Record
     * equality compares double components as Double.compare does, so 0.0 versus -0.0 counts as a
     * change and NaN matches NaN.
     */
    WorldBorder updateWorldBorder(BorderSource border) {
        BorderSettings incoming = new BorderSettings(
                border.centerX(), border.centerZ(),
                border.maxSize(),
                border.sizeAt(linkedConstant4())
        );
        if (!incoming.equals(borderSettings)) {
            if (linkedConstant3() == 0) {
                while (linkedConstant2() != 0) {
                }
            }
            worldBorder = new WorldBorder();
            worldBorder.setCenter(incoming.centerX(), incoming.centerZ());
            worldBorder.setAbsoluteMaxSize(incoming.absoluteMaxSize());
            worldBorder.setSize(incoming.size());
            // Stored only after every setter has run; if one throws, the old settings remain and
            // the next call retries the rebuild.
            borderSettings = incoming;
            if (linkedConstant0() != 0) {
                return worldBorder;
            }
        }
        while (linkedConstant1() != 0) {
        }
        return worldBorder;
    }

    /**
     * Rebuilds when there is no snapshot yet, or when either the team map or the membership
     * listener differs by equals from the copies taken at the last rebuild. Otherwise it returns
     * the scoreboard already built. Since teamsByName is an immutable copy, in-place changes to
     * tracker.teams are detected as content differences.
     */
    Scoreboard updateScoreboard(EntityTracker tracker) {
        check:
        {
            if (teamState != null) {
                if (linkedConstant3() == 0) {
                    while (linkedConstant0() != 0) {
                    }
                }
                // Map equality compares keys and values regardless of iteration order.
                if (teamState.teamsByName.equals(tracker.teams)) {
                    if (linkedConstant3() == 0) {
                        while (linkedConstant1() != 0) {
                        }
                    }
                    // Only when both checks pass does the break skip the rebuild.
                    if (teamState.teamListener.equals(tracker.memberships)) {
                        break check;
                    }
                }
            }
            // A scoreboard returned before this point is not updated and still reflects the old
            // teams.
            teamState = new TeamSnapshot(tracker);
            if (linkedConstant2() != 0) {
                return teamState.scoreboard;
            }
        }
        while (linkedConstant1() != 0) {
        }
        return teamState.scoreboard;
    }

    /**
     * Lazily asks the bootstrap handle for an int constant with the given name and arguments, then
     * caches either the value or the LinkageError in slot 0. A cached failure is rethrown on every
     * later call instead of retrying.
     */
    private static int linkedConstant0() {
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null) {
            try {
                // Two threads racing here may both invoke the bootstrap, but keep's compareAndSet
                // makes both return the first cell stored.
                c = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5306524039895344148L, 1908285779), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(0, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Resolves static method a on BootstrapHost with the signature from bootstrapType and caches
     * it in slot 1, which every constant accessor reads. A reflective failure is converted by
     * failure into a LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null) {
            try {
                c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                c = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * The parameter order (lookup, name, requested class, long, int) matches the argument order
     * each constant accessor passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
    }

    /**
     * Same lazy pattern as linkedConstant0, for the int in slot 2.
     */
    private static int linkedConstant1() {
        LinkageCell c = LinkageCell.cells.get(2);
        if (c == null) {
            try {
                c = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1990304719033373164L, -1615780291), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(2, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Same pattern, for the int in slot 3.
     */
    private static int linkedConstant2() {
        LinkageCell c = LinkageCell.cells.get(3);
        if (c == null) {
            try {
                c = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1501255227540296336L, 606758615), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(3, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Same pattern, for the int in slot 4.
     */
    private static int linkedConstant3() {
        LinkageCell c = LinkageCell.cells.get(4);
        if (c == null) {
            try {
                c = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1466690099096540706L, 1974438828), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(4, null, e);
            }
        }
        return (int) c.get();
    }

    /**
     * Float counterpart cached in slot 5; its value is the argument passed to BorderSource.sizeAt.
     */
    private static float linkedConstant4() {
        LinkageCell c = LinkageCell.cells.get(5);
        if (c == null) {
            try {
                c = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 2699983396551113731L, -2031689739), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(5, null, e);
            }
        }
        return (float) c.get();
    }

    /**
     * Immutable holder for one resolved value or the error from resolving it, kept in a six-slot
     * array where slot 1 holds the bootstrap handle and the other slots hold the constants.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells =
                new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet fills only an empty slot, and the cell returned is
         * whatever the slot then holds, which may be another thread's.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is rethrown as the same instance on every read.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite call)) {
                    throw new ClassCastException();
                }
                if (!call.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle whose first parameter is Lookup and which takes at least two
         * parameters. It invokes the handle with all the args and passes the result through
         * identity for args[2]. With int.class that unboxes an Integer and the result is boxed
         * again; an incompatible result raises ClassCastException, which is wrapped as
         * BootstrapMethodError. Errors pass through unwrapped.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other exception to IncompatibleClassChangeError, with the
         * cause (or the exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
