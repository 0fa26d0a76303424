/*
 * Builds and holds per-registry tag lookups made from tag payloads received over the network,
 * together with a version number. withTags makes a new snapshot from the current one: for each
 * registry that has a payload, it either drops that registry's lookup (when the registry already
 * holds exactly the received tags) or prepares a tag reload in which each received tag has an
 * empty member list. wrapRegistries then returns a registry access in which every registry with a
 * lookup is replaced by a dynamic proxy. The proxy sends tag queries to the lookup and all other
 * calls to the original registry. Several constants and method names come from bootstrap handles
 * that are resolved on first use and cached in a fixed array of cells; a resolution failure is
 * cached too and rethrown on every later read.
 */
package ac.epsilon.inventory.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagNetworkSerialization;

/**
 * Instances are never modified after construction; withTags returns a new instance, so one
 * snapshot can be shared and reused.
 */
final class TagSnapshot {
/**
 * Has no lookups, so wrapRegistries on it returns the given registry access unchanged.
 */
static final TagSnapshot EMPTY = new TagSnapshot(Map.of(), emptyVersion());

/**
 * Keyed by registry key; withTags stores it through Map.copyOf and EMPTY uses Map.of, so it is
 * unmodifiable and holds no nulls.
 */
private final Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> tagLookups;
/**
 * Set by withTags to initialCount() plus the tag-id count of every registry that had a payload,
 * whatever the previous version was. Example: payloads with 3 and 5 tags give initialCount() + 8.
 */
private final long version;

private TagSnapshot(Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> tagLookups, long version) {
    this.tagLookups = tagLookups;
    this.version = version;
}

long getVersion() {
    return this.version;
}

TagSnapshot withTags(
    Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags,
    RegistryAccess.Frozen frozenRegistries
) {
    // Starts from the current lookups, so a registry with no payload in this call keeps its
    // earlier lookup.
    Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> nextTagLookups = new HashMap<>(this.tagLookups);
    // A one-element array lets the lambda and createTagLookup add to the counter, which a captured
    // local could not do.
    long[] nextVersion = {initialCount()};
    Consumer<RegistryAccess.RegistryEntry<?>> preparer = entry -> {
        TagNetworkSerialization.NetworkPayload registryTags = tags.get(entry.key());
        // A registry with no payload leaves both the map entry and the counter untouched.
        if (registryTags == null) {
            return;
        }

        // Only the tag ids (the key set) are used; the payload's entries for each tag are not
        // passed on.
        HolderLookup.RegistryLookup<?> lookup =
            createTagLookup(entry.value(), VanillaItems.tagsOf(registryTags).keySet(), nextVersion);
        if (lookup == null) {
            if (guardB() == 0) {
                while (true) {
                    if (guardC() == 0) {
                        break;
                    }
                }
            }

            // A null lookup means the registry already holds exactly these tags. Removing the
            // entry makes wrapRegistries pass this registry through unwrapped.
            nextTagLookups.remove(entry.key());
        } else {
            nextTagLookups.put(entry.key(), lookup);
            if (guardD() != 0) {
                return;
            }
        }

        while (true) {
            if (guardA() == 0) {
                break;
            }
        }
    };
    // Runs the preparer once for each registry, synchronously, so nextVersion[0] is final when the
    // next line reads it.
    frozenRegistries.registries().forEach(preparer);
    // The copy is unmodifiable and cut off from the working HashMap. Map.copyOf rejects nulls,
    // which is why a null lookup is removed rather than stored.
    return new TagSnapshot(Map.copyOf(nextTagLookups), nextVersion[0]);
}

/**
 * Returns null when the registry's tags match tagIds exactly; otherwise returns a lookup from
 * prepareTagReload that knows every id in tagIds, each bound to an empty holder list. It adds
 * tagIds.size() to nextVersion[0] in both cases.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
private static HolderLookup.RegistryLookup<?> createTagLookup(
    Registry<?> registry,
    Set<Identifier> tagIds,
    long[] nextVersion
) {
    Map<TagKey<?>, List<? extends Holder<?>>> loadData = new HashMap<>();
    boolean allPresent;
    checked: {
        // A count match is required before per-tag presence can make allPresent true. Example: the
        // registry has 4 tags and the payload lists 4 that all exist, so the result is null. If
        // the payload lists 3, a reload is prepared even though every listed tag exists.
        if (tagIds.size() == registry.getTags().count()) {
            allPresent = true;
        } else {
            allPresent = false;
            if (guardD() != 0) {
                break checked;
            }
        }

        while (true) {
            if (guardC() == 0) {
                break;
            }
        }
    }
    for (Identifier tagId : tagIds) {
        // Each tag key is created against the registry's own key, so the keys match what the
        // registry stores.
        TagKey<?> tagKey = TagKey.create(registry.key(), tagId);
        // The raw cast works around the wildcard registry type. Because of &=, one missing tag
        // keeps allPresent false for the rest of the loop.
        allPresent &= ((Registry) registry).get(tagKey).isPresent();
        // Every tag gets an empty member list, so the reloaded lookup knows each tag's name but no
        // members.
        loadData.put(tagKey, List.of());
    }
    // The counter grows even when null is returned below; an empty tag set adds 0.
    nextVersion[0] += tagIds.size();

    if (allPresent) {
        if (guardA() == 0) {
            while (true) {
                if (guardB() == 0) {
                    break;
                }
            }
        }

        return null;
    }

    // LoadResult pairs the registry key with the tag-to-holders map. The raw casts bridge the
    // wildcard generics that the two types cannot otherwise share.
    return registry.prepareTagReload(new net.minecraft.tags.TagLoader.LoadResult(
        (ResourceKey) registry.key(),
        (Map) loadData
    )).lookup();
}

@SuppressWarnings("unchecked")
RegistryAccess.Frozen wrapRegistries(RegistryAccess.Frozen original) {
    // Nothing needs proxying, so no new registry access is built.
    if (this.tagLookups.isEmpty()) {
        return original;
    }

    Map<ResourceKey<? extends Registry<?>>, Registry<?>> wrappedRegistries = new HashMap<>();
    Consumer<RegistryAccess.RegistryEntry<?>> wrapper = entry -> {
        ResourceKey<? extends Registry<?>> registryKey = entry.key();
        Registry<?> vanillaRegistry = entry.value();
        HolderLookup.RegistryLookup<?> tagLoadRegistry = this.tagLookups.get(entry.key());

        // Registries without a lookup are put in as the same object.
        if (tagLoadRegistry == null) {
            wrappedRegistries.put(registryKey, vanillaRegistry);
            return;
        }

        // Tag queries go to the reloaded tags, every other call to the original registry.
        InvocationHandler delegator = (proxy, method, args) -> {
            // Only single-argument methods whose parameter type is exactly TagKey and whose name
            // matches getName() or getOrThrowName() are redirected. Any other method, including
            // other overloads of those names, falls through to the real registry.
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == TagKey.class) {
                if (method.getName().equals(getName())) {
                    return ((HolderLookup.RegistryLookup<Object>) tagLoadRegistry).get((TagKey<Object>) args[0]);
                }

                if (method.getName().equals(getOrThrowName())) {
                    return ((HolderLookup.RegistryLookup<Object>) tagLoadRegistry)
                            .getOrThrow((TagKey<Object>) args[0]);
                }
            }

            try {
                // Reflectively calls the same method on the real registry. For no-argument methods
                // args is null, which Method.invoke accepts.
                Object value = method.invoke(vanillaRegistry, args);
                // A method that returns the registry itself returns the proxy instead, so chained
                // calls keep going through the tag redirection.
                return value == vanillaRegistry ? proxy : value;
            } catch (InvocationTargetException exception) {
                // Unwraps the reflective wrapper so callers see the registry's own exception type.
                throw exception.getCause();
            }
        };
        // The proxy implements only the Registry interface, so code that casts it to a concrete
        // registry class will fail.
        wrappedRegistries.put(registryKey, (Registry<?>) Proxy.newProxyInstance(
            Registry.class.getClassLoader(),
            new Class[]{Registry.class},
            delegator
        ));
    };
    original.registries().forEach(wrapper);

    // The wrapped map holds one entry for each registry in original, proxied or not, and the
    // result is frozen like the input.
    return new RegistryAccess.ImmutableRegistryAccess(wrappedRegistries).freeze();
}

/**
 * Resolves a long through the constant bootstrap on the first call and caches it in cell 0; later
 * calls read the cell.
 */
private static long emptyVersion() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(0);
        // Several threads may resolve at once; keep lets the first stored cell win and hands that
        // cell to all of them.
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        0,
                        LinkageCell.constant(
                                TagSnapshot.constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -2232206423818179458L,
                                1971420445
                        ),
                        null
                );
            } catch (LinkageError linkageError0) {
                // The error is cached, so every later call rethrows the same error instead of
                // retrying.
                linkageCell0 = LinkageCell.keep(0, null, linkageError0);
            }
        }

        // Unboxes the cached value; get throws the cached error if resolution failed.
        return ((Long) linkageCell0.get()).longValue();
    }

    /**
     * Looks up a static method on BootstrapHost with constantBootstrapType() and caches the handle
     * in cell 1. Reflective failures are turned into linkage errors so they can be cached like the
     * others.
     */
    private static MethodHandle constantBootstrap() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(1);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        BootstrapHost.class,
                                        "",
                                        TagSnapshot.constantBootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException reflectiveOperationException0) {
                linkageCell0 = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException0));
            } catch (LinkageError linkageError1) {
                linkageCell0 = LinkageCell.keep(1, null, linkageError1);
            }
        }

        return (MethodHandle) linkageCell0.get();
    }

    /**
     * Bootstrap shape: (Lookup, String, Class, long, int) returning Object.
     */
    private static MethodType constantBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Resolved like emptyVersion but cached in cell 2; withTags uses it as the starting value of
     * the version counter.
     */
    private static long initialCount() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(2);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        2,
                        LinkageCell.constant(
                                TagSnapshot.constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                -4615922906653110860L,
                                -164050457
                        ),
                        null
                );
            } catch (LinkageError linkageError1) {
                linkageCell0 = LinkageCell.keep(2, null, linkageError1);
            }
        }

        return ((Long) linkageCell0.get()).longValue();
    }

    /**
     * Same resolve-and-cache pattern as emptyVersion, typed int and cached in cell 3; withTags and
     * createTagLookup read it as a branch and loop condition.
     */
    private static int guardB() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(3);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        3,
                        LinkageCell.constant(
                                TagSnapshot.constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -889754725526308080L,
                                -1923647363
                        ),
                        null
                );
            } catch (LinkageError linkageError2) {
                linkageCell0 = LinkageCell.keep(3, null, linkageError2);
            }
        }

        return ((Integer) linkageCell0.get()).intValue();
    }

    /**
     * Same pattern as guardB, cached in cell 4.
     */
    private static int guardC() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(4);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        4,
                        LinkageCell.constant(
                                TagSnapshot.constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                8322772453787085997L,
                                -164050457
                        ),
                        null
                );
            } catch (LinkageError linkageError3) {
                linkageCell0 = LinkageCell.keep(4, null, linkageError3);
            }
        }

        return ((Integer) linkageCell0.get()).intValue();
    }

    /**
     * Same pattern as guardB, cached in cell 5.
     */
    private static int guardD() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(5);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        5,
                        LinkageCell.constant(
                                TagSnapshot.constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                1522641324706699960L,
                                -99866116
                        ),
                        null
                );
            } catch (LinkageError linkageError4) {
                linkageCell0 = LinkageCell.keep(5, null, linkageError4);
            }
        }

        return ((Integer) linkageCell0.get()).intValue();
    }

    /**
     * Same pattern as guardB, cached in cell 6.
     */
    private static int guardA() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(6);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        6,
                        LinkageCell.constant(
                                TagSnapshot.constantBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -4251415682730882026L,
                                -923127404
                        ),
                        null
                );
            } catch (LinkageError linkageError5) {
                linkageCell0 = LinkageCell.keep(6, null, linkageError5);
            }
        }

        return ((Integer) linkageCell0.get()).intValue();
    }

    /**
     * Resolves, through the String-returning bootstrap, the method name that the proxy sends to
     * RegistryLookup.get, and caches it in cell 7.
     */
    private static String getName() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(7);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        7,
                        LinkageCell.constant(
                                TagSnapshot.nameBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                987787863
                        ),
                        null
                );
            } catch (LinkageError linkageError6) {
                linkageCell0 = LinkageCell.keep(7, null, linkageError6);
            }
        }

        return (String) linkageCell0.get();
    }

    /**
     * Like constantBootstrap, but its handle has nameBootstrapType() and is cached in cell 8.
     */
    private static MethodHandle nameBootstrap() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(8);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        8,
                        MethodHandles.lookup()
                                .findStatic(
                                        BootstrapHost.class,
                                        "",
                                        TagSnapshot.nameBootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException reflectiveOperationException1) {
                linkageCell0 = LinkageCell.keep(8, null, LinkageCell.failure(reflectiveOperationException1));
            } catch (LinkageError linkageError7) {
                linkageCell0 = LinkageCell.keep(8, null, linkageError7);
            }
        }

        return (MethodHandle) linkageCell0.get();
    }

    /**
     * Bootstrap shape: (Lookup, String, Class, String, int) returning String.
     */
    private static MethodType nameBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Resolves the method name that the proxy sends to RegistryLookup.getOrThrow, and caches it in
     * cell 9.
     */
    private static String getOrThrowName() {
        LinkageCell linkageCell0 = LinkageCell.cells.get(9);
        if (linkageCell0 == null) {
            try {
                linkageCell0 = LinkageCell.keep(
                        9,
                        LinkageCell.constant(
                                TagSnapshot.nameBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -81869105
                        ),
                        null
                );
            } catch (LinkageError linkageError8) {
                linkageCell0 = LinkageCell.keep(9, null, linkageError8);
            }
        }

        return (String) linkageCell0.get();
    }

    /**
     * A cell holds either a resolved value or the error from resolving it. The shared array has 10
     * slots, one for each index 0 to 9 used above.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int position, Object object, LinkageError linkageError) {
            // compareAndSet installs the new cell only if the slot is still empty. Reading the
            // slot afterwards returns whichever cell won a race, so all callers agree on one
            // result.
            cells.compareAndSet(position, (LinkageCell)null, new LinkageCell(object, linkageError));
            return cells.get(position);
        }

        /**
         * A failed cell throws the same error object on every read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2]. Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return object;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with Lookup first. The identity handle for
                // args[2] converts the bootstrap result to the requested type, so a result of the
                // wrong type raises an exception that is rethrown as BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a linkage error: the cause itself if it already is one,
         * otherwise an error type matching the exception, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    error = new IllegalAccessError(reflectiveOperationException.getMessage());
                }

                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }

                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }

                // The cause is the original exception's cause, or the exception itself when it has
                // no cause.
                error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Throws any throwable without a checked-exception declaration through an unchecked
         * generic cast. The return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
