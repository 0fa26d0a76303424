/*
 * Holds, for each registry and entry, the set of tags received from the server, keeping a
 * registry's row only when it differs from the built-in registry's own tags. create builds the
 * first state from registry and payload maps; update derives a new state from a previous one,
 * reusing the initial state's rows when tags revert to them. Each build feeds counts into a
 * DigestBuilder, which getTagLoader finishes into a TagLoader. Each build also attaches a
 * BlockStateSource snapshot, layering a TagSnapshotFactory result on it only when some row is
 * non-null. The static initialized flag gates current().
 */
package ac.epsilon.inventory.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientState;
import ac.epsilon.DigestBuilder;
import ac.epsilon.RegistryContext;
import ac.epsilon.Shape;
import ac.epsilon.TagLoader;
import ac.epsilon.BlockStateSource;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.Holder.Reference;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagNetworkSerialization.NetworkPayload;

/**
 * Implements Shape so that current() can find it through ClientState.currentShape().
 */
final class TagRegistryState implements Shape {
    /**
     * Set by create only when the new state is non-empty, and by every update; until then
     * current() returns null whatever shape ClientState holds.
     */
    static volatile boolean initialized;

    private final RegistryContext context;
    /**
     * Indexed by RegistryTags.registryIndexOf, then by entry id; a null row means no override for
     * that registry, either because there was no payload or because every entry matched its
     * built-in tags.
     */
    private final Set[][] tagSets;
    /**
     * Tag key to the holder list it resolved to; only update fills it, so states from create hold
     * an empty map.
     */
    private final Map tagsByKey;
    private final boolean empty;
    private final Shape self;
    private final DigestBuilder tagLoaderSource;
    /**
     * Assigned once, right after construction, by create or update; getSnapshot throws while it is
     * null.
     */
    private BlockStateSource snapshot;

    private TagRegistryState(RegistryContext context, Set[][] tagSets, Map tagsByKey,
                                 DigestBuilder tagLoaderSource, boolean keepSelf) {
        this.context = context;
        this.tagSets = tagSets;
        this.tagsByKey = tagsByKey;
        this.tagLoaderSource = tagLoaderSource;
        boolean allNull = true;
        for (Set[] blockSet : tagSets) {
            allNull &= blockSet == null;
        }
        this.empty = allNull;
        // create passes keepSelf false, so an empty initial state reports a null self; update
        // passes true, so its states always report themselves.
        this.self = allNull && !keepSelf ? null : this;
    }

    static TagRegistryState create(Map registries, Map tags) {
        // Sized for every registry; slots that the loop does not reach stay null.
        Set[][] tagSets = new Set[RegistryTags.registryCount()][];
        DigestBuilder tagLoaderSource = new DigestBuilder();
        BuiltInRegistries.REGISTRY.forEach(registry -> {
            // When the map holds the very same registry object, tags come from the payload;
            // otherwise each entry's tags are copied by key from the map's registry.
            tagSets[RegistryTags.registryIndexOf(registry.key())] = computeTagSets(
                    registry, (Registry) registries.get(registry.key()), (NetworkPayload) tags.get(registry.key()),
                    tagLoaderSource);
        });

        RegistryContext context = ClientRegistries.context();
        TagRegistryState state = new TagRegistryState(context, tagSets, Map.of(), tagLoaderSource, false);
        // An empty state gets a plain snapshot and leaves initialized unchanged.
        if (state.empty) {
            state.snapshot = BlockStateSource.of(context);
        } else {
            TagRegistryState.initialized = true;
            state.snapshot = BlockStateSource.of(context)
                    .with(TagSnapshotFactory.create(context, state, tagLoaderSource));
        }
        return state;
    }

    static TagRegistryState update(TagRegistryState tagRegistryState, TagRegistryState initialState, Map tags,
                                   RegistryAccess registryAccess, long tagsVersion, long tagsDigest) {
        // Shallow copy: rows stay shared with the previous state and are only replaced, never
        // written into, so the previous state is unaffected.
        Set[][] tagSets = tagRegistryState.tagSets.clone();
        DigestBuilder tagLoaderSource = new DigestBuilder();
        // The version and digest are added before any tag data, so they are part of what
        // getTagLoader finishes.
        tagLoaderSource.add(tagsVersion);
        tagLoaderSource.add(tagsDigest);

        // Single-slot array so the lambda below can flag a change on a captured value.
        boolean[] tagsModified = {false};
        BuiltInRegistries.REGISTRY.forEach(reg -> {
            NetworkPayload mapped = (NetworkPayload) tags.get(reg.key());
            // Registries without a payload keep their previous row.
            if (mapped == null) {
                return;
            }

            int registryId = RegistryTags.registryIndexOf(reg.key());
            // Passing reg as both server and client forces computeTagSets down the payload branch.
            Set[] blockTagSets = computeTagSets(reg, reg, mapped, tagLoaderSource);
            Set[] oldBlockTagSets = tagSets[registryId];

            boolean sameTags;
            // Null rows mean no override, so two nulls count as unchanged, and a null beside a
            // non-null counts as changed.
            if (oldBlockTagSets == null || blockTagSets == null) {
                sameTags = oldBlockTagSets == blockTagSets;
            } else {
                tagLoaderSource.add(blockTagSets.length);
                sameTags = Arrays.equals(oldBlockTagSets, blockTagSets);
            }
            // An unchanged row keeps the previous array object and does not set tagsModified.
            if (sameTags) {
                return;
            }

            tagsModified[0] = true;
            Set[] initialTagSets = initialState.tagSets[registryId];
            boolean restoreLatestState;
            // If the new row equals the initial state's row, that initial array object is stored
            // rather than the new one. For example, a server that reverts its tags to the starting
            // set gets back the very arrays create made.
            if (initialTagSets != null && blockTagSets != null) {
                tagLoaderSource.add(blockTagSets.length);
                restoreLatestState = Arrays.equals(initialTagSets, blockTagSets);
            } else {
                restoreLatestState = initialTagSets == blockTagSets;
            }
            tagSets[registryId] = restoreLatestState ? initialState.tagSets[registryId] : blockTagSets;
        });

        // Starts from the previous map, so keys from earlier updates survive unless the payload
        // replaces them.
        Map newTagsByKey = new HashMap<>(tagRegistryState.tagsByKey);
        tagLoaderSource.add(newTagsByKey.size());
        // Second pass over synchronized registries, resolved against registryAccess rather than
        // the built-ins. Its rows overwrite anything stored above without comparison to built-in
        // tags, and they never set tagsModified.
        RegistryDataLoader.SYNCHRONIZED_REGISTRIES.forEach(data -> {
            NetworkPayload load = (NetworkPayload) tags.get(data.key());
            if (load == null) {
                return;
            }
            int registryId = RegistryTags.registryIndexOf(data.key());
            Registry registry = registryAccess.lookupOrThrow(data.key());
            Map tagsByKey = newTagsByKey;

            List<Set> list = new ArrayList<>();
            // One empty set per entry, so the ids returned by RegistryTags.entryOf must stay below
            // registry.size().
            for (int i = registry.size(); i > 0; i--) {
                list.add(new HashSet<>());
            }

            ((Map<TagKey<?>, List<Holder<?>>>) load.resolve(registry).tags()).forEach((tag, items) -> {
                if (tagsByKey != null) {
                    tagsByKey.put(tag, List.copyOf(items));
                    tagLoaderSource.add(items.size());
                }
                items.forEach(item -> {
                    tagLoaderSource.tick();
                    // Holders that are not References have no entry id, so they are counted but
                    // not recorded.
                    if (item instanceof Reference entry) {
                        list.get(RegistryTags.entryOf(entry).id()).add(tag);
                    }
                });
            });
            tagLoaderSource.add(entryWeight() * list.size());
            // Each set is frozen with Set.copyOf before the row is stored.
            tagSets[registryId] = list.stream().map(Set::copyOf).toArray(Set[]::new);
        });

        TagRegistryState result = new TagRegistryState(tagRegistryState.context, tagSets,
                Collections.unmodifiableMap(newTagsByKey), tagLoaderSource, true);
        TagRegistryState.initialized = true;

        // If no built-in registry row changed, the previous snapshot is reused, even when the
        // synchronized registries or tagsByKey changed.
        if (!tagsModified[0]) {
            result.snapshot = tagRegistryState.getSnapshot();
        } else if (result.empty) {
            result.snapshot = BlockStateSource.of(tagRegistryState.context);
        } else {
            result.snapshot = BlockStateSource.of(tagRegistryState.context)
                    .with(TagSnapshotFactory.create(tagRegistryState.context, result, tagLoaderSource));
        }
        return result;
    }

    /**
     * Returns per-entry tag sets indexed by entry id. It returns null when there is no payload for
     * an identical registry, or when every entry's set equals its built-in tags. Each visited
     * element ticks the digest builder.
     */
    private static Set[] computeTagSets(Registry server, Registry client, NetworkPayload load,
                                        DigestBuilder tagLoaderSource) {
        Set[] blockTagSetsTemp;
        if (client == server) {
            if (load == null) {
                return null;
            }
            Map<TagKey<?>, List<Holder<?>>> resultMap = null;

            List<Set> list = new ArrayList<>();
            for (int i = server.size(); i > 0; i--) {
                list.add(new HashSet<>());
            }

            ((Map<TagKey<?>, List<Holder<?>>>) load.resolve(server).tags()).forEach((tag, items) -> {
                if (resultMap != null) {
                    resultMap.put(tag, List.copyOf(items));
                    tagLoaderSource.add(items.size());
                }
                items.forEach(item -> {
                    tagLoaderSource.tick();
                    if (item instanceof Reference entry) {
                        list.get(RegistryTags.entryOf(entry).id()).add(tag);
                    }
                });
            });
            tagLoaderSource.add(entryWeight() * list.size());
            blockTagSetsTemp = list.stream().map(Set::copyOf).toArray(Set[]::new);
        } else {
            // Copies each entry's tags from the client registry by matching key; orElseThrow
            // throws if the client lacks a key present on the server.
            Set[] blockTagSets = new Set[server.size()];
            server.listElements().forEach(entry -> {
                tagLoaderSource.tick();
                blockTagSets[RegistryTags.entryOf((Reference) entry).id()] =
                        RegistryTags.tagsOf((Reference) client.get(((Reference) entry).key()).orElseThrow());
            });
            blockTagSetsTemp = blockTagSets;
        }

        // Tag sets that match the built-in registry's own tags need no override.
        Set[] blockTagSets = blockTagSetsTemp;
        // allMatch stops at the first mismatch. For a three-entry registry where only entry 1
        // differs, it returns the whole array, including the two matching sets.
        return server.listElements().allMatch(e -> {
            tagLoaderSource.tick();
            return blockTagSets[RegistryTags.entryOf((Reference) e).id()].equals(
                    RegistryTags.tagsOf((Reference) e));
        })
                ? null
                : blockTagSets;
    }

    /**
     * May return null; see the tagSets field.
     */
    Set[] tagSetsFor(int registryId) {
        return this.tagSets[registryId];
    }

    /**
     * Returns null for unknown keys, and always null on states made by create.
     */
    List tagsFor(TagKey tagKey) {
        return (List) this.tagsByKey.get(tagKey);
    }

    /**
     * Null here means this state has no override for the registry, not that the entry has no tags.
     */
    Set tagSet(int registryId, int entryId) {
        Set[] sets = this.tagSets[registryId];
        return sets == null ? null : sets[entryId];
    }

    public RegistryContext getContext() {
        return this.context;
    }

    public BlockStateSource getSnapshot() {
        if (this.snapshot == null) {
            // The message text is produced at run time by missingSnapshotMessage.
            throw new IllegalStateException(missingSnapshotMessage());
        }
        return this.snapshot;
    }

    @Override
    public Shape getSelf() {
        return this.self;
    }

    static TagRegistryState current() {
        // Both checks are needed: the flag guards against a shape installed before any populated
        // state existed.
        return TagRegistryState.initialized && ClientState.currentShape() instanceof TagRegistryState state
                ? state : null;
    }

    public TagLoader getTagLoader() {
        return this.tagLoaderSource.finish();
    }

    // Constants resolved at runtime through BootstrapHost and cached per cell.
    private static long entryWeight() {
        // Cell 5 caches either the value or the LinkageError, so a failed first resolution is
        // rethrown on later calls rather than retried.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The bootstrap handle receives a lookup, an empty name, the target type long, and
                // then a long and an int. Linkage.constant then converts the result to long.
                linked = Linkage.keep(5,
                        Linkage.constant(longBootstrap(), MethodHandles.lookup(), "", long.class, -8701104075937189345L,
                        749841461), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Looks up a static method on BootstrapHost with an empty name and type (Lookup, String,
     * Class, long, int) returning Object, caching the handle or the failure in cell 1.
     */
    private static MethodHandle longBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", longBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so that the cache
                // only ever holds errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType longBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String missingSnapshotMessage() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Same scheme as entryWeight, but in cell 6 and with a String target type and a
                // String argument.
                linked = Linkage.keep(6,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -506566085), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // The String counterpart of longBootstrap, cached in cell 7.
                linked = Linkage.keep(7,
                        MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        // Unlike the long bootstrap, this type declares a String return.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * An immutable cache entry holding either a resolved value or the LinkageError to rethrow. The
     * shared array has eight cells, of which this class uses 1, 5, 6 and 7.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored entry win under a race; every caller
            // returns that winner, even one that computed its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle and requires a CallSite whose target type equals
         * arguments[2].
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
                // Requires at least two parameters with a Lookup first; otherwise throws
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on arguments[2] converts it to that type.
                // With long.class, for example, a Long is unboxed, and it is boxed again on return
                // as Object.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * Error counterparts, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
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
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked or not, escape without being
         * declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
