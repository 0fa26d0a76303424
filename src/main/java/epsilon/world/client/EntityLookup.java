/*
 * Answers Minecraft's LevelEntityGetter queries for a client level without holding entities
 * itself. Id and UUID lookups ask the tracker in the sections holder for an id, then ask the
 * ChunkManager for the entity. Box queries go to an EntitySectionStorage that is built on first
 * use and holds only the sections a query has touched; loadedSections records which section keys
 * have been copied in. SectionTrackingCallback instances attached by trackEntity keep that storage
 * current as entities move or leave. setSections must run before any lookup, and close drops the
 * holder, storage and key set, so the next box query rebuilds storage from scratch.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.PrimitiveIterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.AABB;

final class EntityLookup implements LevelEntityGetter {
    /**
     * The level maps a tracker id to its entity and bounds, supplies the section filter, and is
     * told of each lookup through recordLookup.
     */
    final ChunkManager level;
    EntityTrackerHolder sections;
    /**
     * Null until the first box query; getSectionsIn creates it together with loadedSections, and
     * close clears both.
     */
    EntitySectionStorage storage;
    /**
     * Keys of sections already copied into storage. Keys are only added in this class, so a key
     * stays here even after SectionTrackingCallback drops its emptied section from storage.
     */
    LongSet loadedSections;

    EntityLookup(ChunkManager level) {
        this.level = level;
    }

    void setSections(final EntityTrackerHolder sections) {
        this.sections = sections;
    }

    /**
     * True once a box query has built storage since construction or the last close.
     */
    boolean hasStorage() {
        return this.storage != null;
    }

    void close() {
        this.sections = null;
        this.storage = null;
        this.loadedSections = null;
    }

    /**
     * Returns null when the tracker does not know the id; otherwise returns whatever the level
     * maps the id to.
     */
    public Entity getEntity(final int id) {
        final Entity entity;
        if (this.sections.getTracker().containsId(id)) {
            if (flag0() == 0) {
                do {
                } while (flag1() != 0);
            }
            entity = this.level.entityOf(id);
        } else {
            entity = null;
            if (flag2() != 0) {
                return entity;
            }
        }
        do {
        } while (flag3() != 0);
        return entity;
    }

    /**
     * Resolves the UUID to a tracker id first; a UUID with no id gives null without asking the
     * level.
     */
    public Entity getEntity(final UUID uuid) {
        final Integer id = this.sections.getTracker().idOf(uuid);
        final Entity entity;
        if (id == null) {
            if (flag0() == 0) {
                do {
                } while (flag2() != 0);
            }
            entity = null;
        } else {
            entity = this.level.entityOf(id);
            if (flag1() != 0) {
                return entity;
            }
        }
        do {
        } while (flag3() != 0);
        return entity;
    }

    @Override
    public Iterable getAll() {
        // Lazy: each iterator() call reads the tracker's current ids, so separate iterations see
        // later changes. Each element costs one recorded lookup through getEntityById.
        return () -> this.sections.getTracker().entityIds().stream().map(this::getEntityById).iterator();
    }

    @Override
    public void get(final EntityTypeTest test, final AbortableIterationConsumer consumer) {
        // Walks every tracked id and skips entities whose tryCast returns null. It stops as soon
        // as the consumer's result asks to abort.
        for (final int id : this.sections.getTracker().entityIds()) {
            this.level.recordLookup(1);
            final Entity entity = (Entity) test.tryCast(this.level.entityOf(id));
            if (entity != null && consumer.accept(entity).shouldAbort()) {
                return;
            }
        }
    }

    @Override
    public void get(final AABB bounds, final Consumer consumer) {
        // Wraps the plain consumer so it never aborts, then lets the lazily filled storage scan
        // the sections that overlap the box.
        this.getSectionsIn(bounds).getEntities(bounds, AbortableIterationConsumer.forConsumer(consumer));
    }

    @Override
    public void get(final EntityTypeTest test, final AABB bounds, final AbortableIterationConsumer resultConsumer) {
        this.getSectionsIn(bounds).getEntities(test, bounds, resultConsumer);
    }

    List getTrackedIds() {
        return this.sections.getTracker().trackedIds();
    }

    List getUuids() {
        return this.sections.getTracker().uuids();
    }

    List getSectionList() {
        return this.sections.getViewers();
    }

    private Entity getEntityById(final int id) {
        this.level.recordLookup(1);
        return this.level.entityOf(id);
    }

    /**
     * Reports whether any tracked entity other than client has bounds that intersect the box. It
     * scans the server tracker's sections directly instead of the storage, so it does not depend
     * on an earlier box query. Client is skipped by identity, and a null client skips nothing.
     */
    boolean hasCollidingEntity(final Entity client, final AABB bounds) {
        return this.sections.serverTracker.visitSections(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ, this.level.sectionFilter(), (key, ids) -> {
            while (ids.hasNext()) {
                final int idx = ids.nextInt();
                this.level.recordLookup(1);
                // Testing client first means the entity is never fetched when there is nothing to
                // exclude.
                if (client != null && this.level.entityOf(idx) == client) {
                    continue;
                }
                if (this.level.boundsOf(idx).intersects(bounds)) {
                    return true;
                }
            }
            return false;
        });
    }

    // Lazily builds the section storage and fills in every section inside the bounds not loaded yet.
    private EntitySectionStorage getSectionsIn(final AABB bounds) {
        if (this.storage == null) {
            this.storage = new EntitySectionStorage(Entity.class, l -> Visibility.TRACKED);
            this.loadedSections = new LongOpenHashSet();
            if (flag0() == 0) {
                do {
                } while (flag1() != 0);
            }
        } else {
            do {
            } while (flag1() != 0);
        }
        // Gathers new keys in one pass and adds their entities in a second pass, so sections that
        // are already loaded are not filled again.
        final LongArrayList sectionsToAdd = new LongArrayList();
        // This pass reads keys only, not entities; collectNewSection keeps each key that
        // loadedSections did not yet contain.
        this.sections.serverTracker.visitSections(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ,
            this.level.sectionFilter(), (key, ids) -> this.collectNewSection(sectionsToAdd, key, ids));
        // No new keys means storage already holds every overlapping section, so it is returned
        // unchanged.
        if (sectionsToAdd.isEmpty()) {
            if (flag2() != 0) {
                return this.storage;
            }
            do {
            } while (flag3() != 0);
            return this.storage;
        }
        // Passes the list's backing array with an explicit size, because fastutil's elements() may
        // be longer than the list. Each visited key and id pair goes to addEntityToSection.
        this.sections.serverTracker.visitSectionKeys(sectionsToAdd.elements(), sectionsToAdd.size(), this.level.sectionFilter(), (key, ids) -> this.addEntityToSection(key, ids));
        return this.storage;
    }

    /**
     * Only entities that the server tracker reports as tracked get a SectionTrackingCallback;
     * others keep their current callback, so their moves never update storage.
     */
    void trackEntity(final Entity entity) {
        if (!this.sections.serverTracker.isTracked(entity.getId())) {
            return;
        }
        entity.setLevelCallback(new SectionTrackingCallback(this, entity));
    }

    @Override
    public EntityAccess get(final UUID uuid) {
        return this.getEntity(uuid);
    }

    @Override
    public EntityAccess get(final int id) {
        return this.getEntity(id);
    }

    /**
     * Creates the section on demand, because a freshly collected key has no section in storage
     * yet.
     */
    private void addEntityToSection(final long key, final int idx) {
        this.level.recordLookup(1);
        this.storage.getOrCreateSection(key).add(this.level.entityOf(idx));
    }

    /**
     * Marks the key loaded before its entities are added, so a repeated query over the same box
     * finds nothing new. Example: a box spanning keys A and B with A already loaded gives
     * sectionsToAdd = [B].
     */
    private boolean collectNewSection(final LongArrayList sectionsToAdd, final long key, final PrimitiveIterator.OfInt ids) {
        if (this.loadedSections.add(key)) {
            sectionsToAdd.add(key);
        }
        else {
            // An already loaded key is only reported to the level as one lookup.
            this.level.recordLookup(1);
        }
        return false;
    }

    // Constants resolved once through the bootstrap handle and cached per slot.
    private static int flag0() {
        // A concurrent first call may resolve the constant as well, but store keeps only the first
        // result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "a", int.class, -7022742307386562760L, 230295900), null);
            }
            catch (LinkageError error) {
                // A failure is cached too, so every later call rethrows the same error instead of
                // retrying.
                linked = Linkage.store(0, null, error);
            }
        }
        // resolveConstant converts the result through identity(int.class), so the cached value
        // unboxes as an Integer.
        return ((Integer)linked.resolve()).intValue();
    }

    /**
     * Finds the static method a on BootstrapHost with probeType's signature. It is cached in slot
     * 1, which every flag method shares.
     */
    private static MethodHandle probeHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", probeType()), null);
            }
            catch (ReflectiveOperationException exception) {
                // Reflective failures become the matching LinkageError, so the cache only ever
                // holds errors that resolve can throw unchecked.
                linked = Linkage.store(1, null, Linkage.toError(exception));
            }
            catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle)linked.resolve();
    }

    private static MethodType probeType() {
        // The signature is (Lookup, String, Class, long, int) returning Object, matching the
        // arguments each flag method passes to resolveConstant.
        final Class[] array = new Class[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = Class.class;
        array[3] = Long.TYPE;
        array[4] = Integer.TYPE;
        return MethodType.methodType(Object.class, array);
    }

    private static int flag1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "c", int.class, -7271089545892807486L, 315083833), null);
            }
            catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }
        return ((Integer)linked.resolve()).intValue();
    }

    private static int flag2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "d", int.class, 4367067764442846094L, 395238890), null);
            }
            catch (LinkageError error) {
                linked = Linkage.store(3, null, error);
            }
        }
        return ((Integer)linked.resolve()).intValue();
    }

    private static int flag3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "b", int.class, -4068786223330639755L, -824726698), null);
            }
            catch (LinkageError error) {
                linked = Linkage.store(4, null, error);
            }
        }
        return ((Integer)linked.resolve()).intValue();
    }

    // Holds a resolved value or the linkage error raised while resolving it.
    private static final class Linkage
    {
        /**
         * Five slots: slots 0 and 2 to 4 hold flag values, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(final int idx, final Object value, final LinkageError error) {
            // compareAndSet from null keeps whichever entry landed first. The re-read returns that
            // winner, so all callers see one entry per slot.
            Linkage.cells.compareAndSet(idx, null, new Linkage(value, error));
            return Linkage.cells.get(idx);
        }

        Object resolve() {
            // A stored error is thrown again on every call rather than resolved anew.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts the handle's result only if it is a CallSite whose target type equals args[2].
         * Errors pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object resolveSite(final MethodHandle probeHandle, final Object... args) {
            try {
                final Object site = probeHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object resolveConstant(final MethodHandle probeHandle, final Object... args) {
            try {
                // A handle that cannot take a Lookup as its first argument is rejected before it
                // is invoked.
                if (probeHandle.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (probeHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on args[2], the requested type, converts the raw result; with int.class
                // a boxed Integer comes back as an int value.
                return MethodHandles.identity((Class)args[2]).invoke(probeHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it picks the error that matches the
         * exception type, defaults to IncompatibleClassChangeError, and chains the cause or else
         * the exception itself.
         */
        static LinkageError toError(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error;
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause((exception.getCause() != null) ? exception.getCause() : exception);
            return error;
        }

        /**
         * Throws any Throwable without declaring it; the cast to T is erased at runtime, so no
         * check stops checked exceptions.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
