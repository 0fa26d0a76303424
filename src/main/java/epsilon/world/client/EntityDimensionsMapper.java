package epsilon.world.client;

import ac.epsilon.EntityPosition;
import ac.epsilon.Pose2;
import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.Vec3;

/**
 * Converts between the game's EntityDimensions and the Pose2 record in both directions.
 * fromDimensions reads the attachment map held inside EntityAttachments through a VarHandle. It
 * returns a previously built Pose2 when every field matches bit for bit, and otherwise builds a
 * new one keyed by attachment enum name; toDimensions rebuilds the attachments through the
 * builder. The field name and several int values come from bootstrap method handles looked up on
 * BootstrapHost. Each result or linkage failure is stored once in a shared seven-slot cell array,
 * so every later call sees the same outcome.
 */
final class EntityDimensionsMapper {
    /**
     * Resolved during class initialization using the name from attachmentsFieldName, so an error
     * stored in cell 0 or 1 surfaces here and fails loading of the whole class.
     */
    private static final VarHandle attachmentsHandle =
            FieldHandles.findVarHandle(EntityAttachments.class, attachmentsFieldName(), Map.class);
    /**
     * Read once because values() clones the array on every call; matches walks the attachments in
     * enum declaration order using this array.
     */
    private static final EntityAttachment[] attachmentValues = EntityAttachment.values();

    private EntityDimensionsMapper() {
    }

    /**
     * Returning cached itself keeps the same Pose2 instance across calls while the dimensions do
     * not change; a null cached always leads to a freshly built Pose2.
     */
    static Pose2 fromDimensions(EntityDimensions dimensions, Pose2 cached) {
        Map<EntityAttachment, List<Vec3>> attachments =
                (Map<EntityAttachment, List<Vec3>>)
                        attachmentsHandle.get(dimensions.attachments());
        if (cached != null) {
            if (primaryGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            // A mismatch in any field, including one attachment coordinate, falls through and
            // rebuilds the whole Pose2 rather than patching the cached one.
            if (matches(dimensions, attachments, cached)) {
                return cached;
            }
        }
        // LinkedHashMap keeps the source map's iteration order, and keys are enum constant names,
        // which toDimensions turns back into constants with valueOf.
        Map<String, List<EntityPosition>> mapped = new LinkedHashMap<>();
        attachments.forEach((attachment, positions) ->
                mapped.put(
                        attachment.name(),
                        positions.stream().map(PlayerEntity::toPosition).toList()));
        return new Pose2(
                dimensions.width(), dimensions.height(),
                dimensions.eyeHeight(), dimensions.fixed(), mapped);
    }

    /**
     * Each key must be the exact name of an EntityAttachment constant, or valueOf throws
     * IllegalArgumentException. Positions are attached in list order, so a Pose2 built by
     * fromDimensions keeps the same order on the way back.
     */
    static EntityDimensions toDimensions(Pose2 pose) {
        EntityAttachments.Builder attachments = EntityAttachments.builder();
        pose.attachments().forEach((name, positions) -> {
            for (EntityPosition position : positions) {
                attachments.attach(EntityAttachment.valueOf(name), PlayerEntity.toVec3(position));
            }
        });
        // The builder receives width and height again, so the attachments are built against the
        // same size as the returned dimensions.
        return new EntityDimensions(
                pose.width(), pose.height(), pose.eyeHeight(),
                attachments.build(pose.width(), pose.height()), pose.fixed());
    }

    /**
     * Floats and doubles are compared by raw bits, not with ==. A NaN therefore matches a NaN with
     * the same bits, and 0.0 does not match -0.0, so only an exact copy counts as equal.
     */
    private static boolean matches(
            EntityDimensions dimensions,
            Map<EntityAttachment, List<Vec3>> attachments,
            Pose2 pose) {
        if (Float.floatToRawIntBits(dimensions.width()) == Float.floatToRawIntBits(pose.width())) {
            if (secondaryGuard() == 0) {
                while (true) {
                    if (secondaryGuard() == 0) {
                        break;
                    }
                }
            }
            if (Float.floatToRawIntBits(dimensions.height()) == Float.floatToRawIntBits(pose.height())) {
                if (tertiaryGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                if (Float.floatToRawIntBits(dimensions.eyeHeight()) == Float.floatToRawIntBits(pose.eyeHeight())) {
                    if (secondaryGuard() == 0) {
                        while (true) {
                            if (tertiaryGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (dimensions.fixed() == pose.fixed()) {
                        if (primaryGuard() == 0) {
                            while (true) {
                                if (tertiaryGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        // Equal sizes plus finding every source key in the pose proves both maps
                        // have the same key set. Example: source {PASSENGER:[p]} against pose
                        // {PASSENGER:[p], VEHICLE:[]} fails here because the sizes are 1 and 2.
                        if (attachments.size() == pose.attachments().size()) {
                            for (EntityAttachment attachment : attachmentValues) {
                                List<Vec3> values = attachments.get(attachment);
                                // Constants absent from the source map are skipped; equal sizes
                                // already rule out extra keys on the pose side.
                                if (values == null) {
                                    continue;
                                }
                                List<EntityPosition> expected = pose.attachments().get(attachment.name());
                                // The lists must have the same length before the index loop, so
                                // values.get(i) cannot go out of bounds.
                                if (expected == null || expected.size() != values.size()) {
                                    return false;
                                }
                                for (int i = 0; i < expected.size(); i++) {
                                    Vec3 value = values.get(i);
                                    EntityPosition position = expected.get(i);
                                    // Coordinates are compared in list order, so the same points
                                    // in a different order do not match.
                                    if (Double.doubleToRawLongBits(value.x) != Double.doubleToRawLongBits(position.x())
                                            || Double.doubleToRawLongBits(value.y)
                                            != Double.doubleToRawLongBits(position.y())
                                            || Double.doubleToRawLongBits(value.z)
                                            != Double.doubleToRawLongBits(position.z())) {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                        if (primaryGuard() != 0) {
                            return false;
                        }
                    }
                }
            }
        }
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Cell 0 holds the result. A LinkageError is stored instead of rethrown, so every later call
     * rethrows that same error without retrying the bootstrap.
     */
    private static String attachmentsFieldName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep uses compareAndSet, so when two threads race, both return whichever entry
                // was stored first.
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 1077529416), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Looks up a static method on BootstrapHost with the type from stringBootstrapType. Reflective
     * exceptions are turned into the matching LinkageError by failure before being stored in cell
     * 1.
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

    private static MethodType stringBootstrapType() {
        // Lookup, String, Class, String and int, in the order constant passes its arguments; the
        // handle must return String.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy cell pattern as attachmentsFieldName, using cell 2. The Object returned by the int
     * bootstrap is unboxed by the int cast.
     */
    private static int primaryGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -4512969015386617954L,
                        896601822), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Shared by all four int resolvers; it is resolved once in cell 3, and a failure here is
     * stored by each caller in its own cell as well.
     */
    private static MethodHandle intBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BootstrapHost.class, "", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        // The return type is Object, so constant adapts the result to the int class given as its
        // third argument.
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 4, same pattern as primaryGuard with its own arguments.
     */
    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 3807873043139831552L,
                        -754973131), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5, same pattern as primaryGuard.
     */
    private static int secondaryGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -5735803095979528455L,
                        -472605399), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6, same pattern as primaryGuard.
     */
    private static int tertiaryGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -5251911532551862226L,
                        2035560461), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily resolved bootstrap results, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * One slot for each resolver above, indexed 0 to 6; null means that resolution has not
         * been attempted yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * Non-null when resolution failed; value is then null and get rethrows this error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored in a slot wins. A later attempt discards its own entry and
         * returns the one already stored.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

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
         * Requires the bootstrap's first parameter to be a Lookup. The identity handle for
         * arguments[2] checks the result against that type, so a value of the wrong type ends up
         * wrapped in BootstrapMethodError; Errors pass through unwrapped.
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
         * A cause that is already a LinkageError is returned unchanged. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and any other type becomes IncompatibleClassChangeError.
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
            // The cause chain points at the original cause when there is one, otherwise at the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
