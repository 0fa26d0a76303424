/*
 * Computes the range of block coordinates an entity's box reaches once it is widened by the
 * entity's size. The constructor starts the box at the entity's position and grows it to take in
 * the extent point and both ends of every hitbox. The block methods and volume then floor each
 * face after pushing it out by width, height and a padding constant. The width scale and the pads
 * are each fetched once through a bootstrap method on BootstrapHost and cached in Linkage slots.
 * The first of them to run also resolves the bootstrap handle in slot 1, and a failed resolution
 * is rethrown on every later call.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.Entity2;
import ac.epsilon.Hitbox;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;

/**
 * Once the constructor finishes, the box faces stay fixed, and the two size fields never change
 * for an instance.
 */
final class EntityBounds {
    private final float width;
    private final float height;
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    /**
     * The box starts as the single point (x, y, z), so min equals max before any expansion. Width
     * is the dimension width divided by the bootstrapped scale, while height is used as is. With
     * no hitboxes, the box spans only the position and the extent point.
     */
    EntityBounds(Entity2 entity) {
        EntityDimensions dimensions = ClientPlayer.dimensionsOf(entity);
        width = dimensions.width() / widthScale();
        height = dimensions.height();
        minX = maxX = entity.x;
        minY = maxY = entity.y;
        minZ = maxZ = entity.z;
        expandBounds(entity.extent.x(), entity.extent.y(), entity.extent.z());
        // Both origin and target of each hitbox are folded in, so the box covers both end points
        // whichever of them is smaller on an axis.
        for (int i = 0; i < entity.hitboxes.size(); i++) {
            Hitbox hitbox = entity.hitboxes.get(i);
            expandBounds(hitbox.origin().x(), hitbox.origin().y(), hitbox.origin().z());
            expandBounds(hitbox.target().x(), hitbox.target().y(), hitbox.target().z());
        }
    }

    /**
     * Widens the box just enough to include the point, one axis at a time, so a point below minX
     * and above maxY moves both faces. A point already inside changes nothing.
     */
    private void expandBounds(double x, double y, double z) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
    }

    /**
     * Counts blocks as the product of three spans, each being the floored upper face minus the
     * floored lower face plus a pad. The first floor is cast to double before the subtraction, so
     * the difference is taken in double and cannot overflow int. This method floors its own
     * expressions rather than calling the block methods, and some of its pads differ from theirs,
     * so a change on one side does not carry over to the other.
     */
    final double volume() {
        double volumeX = (double) Mth.floor(maxX + width + pad1()) - Mth.floor(minX - width - pad2()) + pad3();
        // Vertically only the top is raised by height; the bottom is lowered by a pad but not by
        // width.
        double volumeY = (double) Mth.floor(maxY + height + pad4()) - Mth.floor(minY - pad1()) + pad5();
        return volumeX * volumeY * ((double) Mth.floor(maxZ + width + pad1()) - Mth.floor(minZ - width - pad6()) + pad7());
    }

    /**
     * Pushes the face out by the scaled width and pad2, then floors toward negative infinity.
     * Example: minX 4.5 and width 0.3 give floor(about 4.2 - pad2()), which is 4 for any pad2 from
     * 0 to 0.2 and 3 just above that.
     */
    final int minBlockX() {
        return Mth.floor(minX - width - pad2());
    }

    /**
     * The Y bounds ignore width: the bottom is lowered only by pad6, and maxBlockY adds height to
     * the top.
     */
    final int minBlockY() {
        return Mth.floor(minY - pad6());
    }

    /**
     * Mirrors minBlockX on Z, but with pad4 where minBlockX uses pad2.
     */
    final int minBlockZ() {
        return Mth.floor(minZ - width - pad4());
    }

    final int maxBlockX() {
        return Mth.floor(maxX + width + pad1());
    }

    final int maxBlockY() {
        return Mth.floor(maxY + height + pad2());
    }

    final int maxBlockZ() {
        return Mth.floor(maxZ + width + pad6());
    }

    /**
     * Reads slot 0. On the first call it asks the bootstrap for a float constant and caches it, so
     * later calls are a single array read. A LinkageError is cached as well and rethrown by get on
     * this and every later call, and the constructor lets it propagate.
     */
    private static float widthScale() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -8880109744509790319L,
                        -512753416), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The Object from get is unboxed to float here; constant has already converted it through
        // float.class.
        return (float) linked.get();
    }

    /**
     * Resolves the static method a on BootstrapHost with the shape (Lookup, String, Class, long,
     * int) returning Object, and caches it in slot 1, which every constant accessor shares.
     * failure turns reflective exceptions into the matching LinkageError, so both catch paths
     * store a LinkageError.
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
     * Each pad accessor follows the widthScale pattern with its own slot from 2 to 8. It passes
     * double.class, so the bootstrap result must convert to double.
     */
    private static double pad1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 5230659538654471874L,
                        313374112), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pad2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 2712269689377997126L,
                        962548522), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pad3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 6123664011624902745L,
                        -1157304773), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pad4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -8856766443612080317L,
                        142909604), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pad5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 1115961082294836508L,
                        1741992582), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pad6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -2034681059954432384L,
                        530170369), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double pad7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 7032471979351281270L,
                        888892888), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    // Caches each bootstrapped value (or its linkage failure) once per slot.
    private static final class Linkage {
        /**
         * Slots are 0 for the width scale, 1 for the bootstrap handle and 2 to 8 for the pads. The
         * length must cover the highest slot used, or the array accessors throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Installs the entry only if the slot is still empty, then returns whatever the slot
         * holds. When threads race, the first writer wins and every caller gets that same entry,
         * so a later failure never replaces an earlier success.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call instead of retrying, so one failed link makes
         * that accessor fail from then on.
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
         * Checks that the bootstrap has at least two parameters with a Lookup first. It then
         * invokes it with lookup, name, type, long and int in that order and passes the result
         * through identity of the requested type, which converts it or throws, e.g. on a null for
         * float.class. Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError, so callers need only catch LinkageError.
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
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their matching error, and anything else gets
         * IncompatibleClassChangeError. The cause, or the exception itself when it has none, is
         * attached.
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
