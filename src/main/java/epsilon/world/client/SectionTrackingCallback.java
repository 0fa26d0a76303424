/*
 * Keeps EntityLookup's section storage in step with one entity by serving as that entity's level
 * callback. It remembers the packed section key of the entity's block position. When the entity
 * moves into a different section, it reports the new position to the sections holder and, if
 * storage exists, moves the entity between sections the lookup has already loaded. On removal it
 * takes the entity out of its section, drops the section if it became empty, hands the entity back
 * to the holder's trackEntity, and detaches itself by installing EntityInLevelCallback.NULL.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntitySection;

/**
 * One instance per entity, created by EntityLookup.trackEntity.
 */
class SectionTrackingCallback implements EntityInLevelCallback {
    final EntityLookup owner;
    final Entity entity;
    /**
     * Packed section coordinates from SectionPos.asLong for the section the entity was last seen
     * in.
     */
    private long sectionKey;

    SectionTrackingCallback(final EntityLookup owner, final Entity entity) {
        this.owner = owner;
        this.entity = entity;
        // Set from the position at attach time, so the first onMove only acts if the entity has
        // left that section.
        this.sectionKey = SectionPos.asLong(entity.blockPosition());
    }

    @Override
    public void onMove() {
        // Only the section key is compared, not the exact position. Example: block x 3 and block x
        // 12 both fall in section x 0 (x >> 4), so a move between them returns here with nothing
        // changed.
        final long nextSectionKey = SectionPos.asLong(this.entity.blockPosition());
        if (nextSectionKey == this.sectionKey) {
            if (flag0() != 0) {
                return;
            }
            do {
            } while (flag1() != 0);
            return;
        }
        // The holder hears of every move across sections whether or not storage exists; only the
        // storage update below depends on it.
        this.owner.sections.sendSectionPosition(this.entity.getId(), this.entity.blockPosition());
        // Without storage there is nothing to update, because the next box query fills sections
        // from the tracker.
        if (this.owner.storage != null) {
            if (flag0() == 0) {
                do {
                } while (flag0() != 0);
            }
            // Move the entity out of its old section, dropping the section once empty.
            if (this.owner.loadedSections.contains(this.sectionKey)) {
                if (flag2() == 0) {
                    do {
                    } while (flag2() != 0);
                }
                final EntitySection section = this.owner.storage.getSection(this.sectionKey);
                section.remove(this.entity);
                if (section.isEmpty()) {
                    if (flag3() == 0) {
                        do {
                        } while (flag3() != 0);
                    }
                    this.owner.storage.remove(this.sectionKey);
                }
            }
            // The entity is added only to a section that is already loaded; an unloaded section
            // gets its entities from the tracker when a box query first loads it.
            if (this.owner.loadedSections.contains(nextSectionKey)) {
                if (flag2() == 0) {
                    do {
                    } while (flag3() != 0);
                }
                // Uses getOrCreateSection because this section may have been dropped when it last
                // emptied, while its key stayed in loadedSections.
                this.owner.storage.getOrCreateSection(nextSectionKey).add(this.entity);
                if (flag1() != 0) {
                    this.sectionKey = nextSectionKey;
                    return;
                }
            }
        }
        do {
        } while (flag1() != 0);
        // Updated last, so the removal above still targets the old section.
        this.sectionKey = nextSectionKey;
    }

    @Override
    public void onRemove(final Entity.RemovalReason reason) {
        // Mirrors the first half of onMove. Whether or not storage exists, the entity is then
        // handed back to the holder and this callback detaches.
        if (this.owner.storage != null) {
            if (flag0() == 0) {
                do {
                } while (flag1() != 0);
            }
            if (this.owner.loadedSections.contains(this.sectionKey)) {
                if (flag0() == 0) {
                    do {
                    } while (flag2() != 0);
                }
                final EntitySection section = this.owner.storage.getSection(this.sectionKey);
                section.remove(this.entity);
                if (section.isEmpty()) {
                    if (flag3() == 0) {
                        do {
                        } while (flag2() != 0);
                    }
                    // The key stays in loadedSections, so a later move into this section recreates
                    // it through getOrCreateSection.
                    this.owner.storage.remove(this.sectionKey);
                    if (flag3() != 0) {
                        this.owner.level.recordLookup(this.owner.sections.getTracker().trackerSlot());
                        this.owner.sections.trackEntity(this.entity);
                        this.entity.setLevelCallback(EntityInLevelCallback.NULL);
                        return;
                    }
                }
                do {
                } while (flag1() != 0);
            }
        }
        // recordLookup is given the tracker's slot here instead of the count of one used for the
        // lookups in EntityLookup.
        this.owner.level.recordLookup(this.owner.sections.getTracker().trackerSlot());
        this.owner.sections.trackEntity(this.entity);
        // Installing the no-op callback last means later moves or removals of this entity no
        // longer reach this instance.
        this.entity.setLevelCallback(EntityInLevelCallback.NULL);
    }

    // Constants resolved once through the bootstrap handle and cached per slot.
    private static int flag0() {
        // This class has its own Linkage cache, separate from EntityLookup's, so each class
        // resolves and caches its flags on its own.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "a", int.class, -9214151728500499956L, -1488601386), null);
            }
            catch (LinkageError error) {
                // A failure is cached, so every later call rethrows the same error instead of
                // resolving again.
                linked = Linkage.store(0, null, error);
            }
        }
        return ((Integer)linked.resolve()).intValue();
    }

    /**
     * Slot 1 caches the bootstrap handle that all four flag methods here pass to resolveConstant.
     */
    private static MethodHandle probeHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", probeType()), null);
            }
            catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into the matching LinkageError before caching.
                linked = Linkage.store(1, null, Linkage.toError(exception));
            }
            catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle)linked.resolve();
    }

    private static MethodType probeType() {
        // The parameter types match the argument order the flag methods use: Lookup, name, type,
        // long and int.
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
                linked = Linkage.store(2, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "d", int.class, 6898581289039370236L, -1921791676), null);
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
                linked = Linkage.store(3, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "b", int.class, -117349735935889699L, -1151924630), null);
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
                linked = Linkage.store(4, Linkage.resolveConstant(probeHandle(), MethodHandles.lookup(), "c", int.class, 6143143700406305988L, -1859009536), null);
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
         * Slots 0 and 2 to 4 hold flag values, and slot 1 holds the handle.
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
            // The first entry stored in a slot wins; later stores return that existing entry.
            Linkage.cells.compareAndSet(idx, null, new Linkage(value, error));
            return Linkage.cells.get(idx);
        }

        Object resolve() {
            // Cached errors are rethrown unchanged on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks that the result is a CallSite whose target type equals args[2]. Non-Error
         * throwables are wrapped in BootstrapMethodError.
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
                // Rejects a handle that cannot take a Lookup first, before invoking it.
                if (probeHandle.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (probeHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the requested type converts the handle's raw result to that type.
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
         * Prefers an existing LinkageError cause; otherwise maps the exception type to its Error,
         * with IncompatibleClassChangeError as the fallback.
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
         * Throws any Throwable unchecked, because the cast to T is erased at runtime.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
