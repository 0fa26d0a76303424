package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.PathEntry;
import ac.epsilon.PositionSyncData;
import ac.epsilon.VehicleState;
import ac.epsilon.VehicleSyncData;
import ac.epsilon.ClientCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.phys.Vec3;

/**
 * Applies server-driven entity movement and converts client vehicle movement packets
 * into vehicle states.
 */
final class MovementSync {
    private MovementSync() {}

    /**
     * The path is built before the authority check, so the position codec base is advanced on
     * every update, even when the local instance is authoritative and the result is thrown away.
     */
    static void applyMovementState(Entity entity, VehicleSyncData data) {
        // The entity's level must be a ChunkManager, or this cast throws ClassCastException.
        var positionPath = buildPositionPath(entity, data, ((ChunkManager) entity.level()).getCallback());
        if (entity.isLocalInstanceAuthoritative())
            return;

        if (positionPath != null) {
            // Rotation counts as present only when data.yRot() is non-null; data.xRot() is read
            // only in that case.
            boolean hasRotation;
            guardedRotation: {
                if (data.yRot() != null) {
                    if (guardB() == 0) {
                        while (guardD() != 0) {
                        }
                    }
                    hasRotation = true;
                } else {
                    hasRotation = false;
                    if (guardD() != 0) {
                        break guardedRotation;
                    }
                }
                while (guardA() != 0) {
                }
            }
            float yRot;
            if (hasRotation) {
                if (guardB() == 0) {
                    while (guardC() != 0) {
                    }
                }
                yRot = data.yRot();
            } else {
                // Without rotation, both angles come from fallbackRotation(), and
                // hasRotation=false is passed on with them.
                yRot = fallbackRotation();
            }
            float xRot;
            guardedXRot: {
                if (hasRotation) {
                    if (guardC() == 0) {
                        while (guardD() != 0) {
                        }
                    }
                    xRot = data.xRot();
                } else {
                    xRot = fallbackRotation();
                    if (guardB() != 0) {
                        break guardedXRot;
                    }
                }
                while (guardC() != 0) {
                }
            }
            entity.moveOrInterpolateTo(
                    positionPath,
                    yRot,
                    xRot,
                    hasRotation
            );
        } else if (data.yRot() != null) {
            if (guardA() == 0) {
                while (guardB() != 0) {
                }
            }
            // With no path or position but a rotation, only the angles are applied.
            entity.moveOrInterpolateTo(data.yRot(), data.xRot());
        }

        // The ground flag is applied on every non-authoritative update, even when neither position
        // nor rotation is present.
        entity.setOnGround(data.onGround());
    }

    /**
     * Returns null when both path and position are null. An empty path yields a single point at
     * the current codec base: nothing is decoded and the listener is not told. The listener may be
     * null.
     */
    private static PositionPath buildPositionPath(Entity entity, VehicleSyncData data, ClientCallback listener) {
        if (data.path() != null) {
            if (guardC() == 0) {
                while (guardB() != 0) {
                }
            }
            if (data.path().isEmpty()) {
                if (guardC() == 0) {
                    while (guardA() != 0) {
                    }
                }
                return PositionPath.of(entity.getPositionCodec().getBase());
            }

            guardedListener: {
                if (listener != null) {
                    if (guardC() == 0) {
                        while (guardD() != 0) {
                        }
                    }
                    listener.onPathSize(data.path().size());
                    if (guardA() != 0) {
                        break guardedListener;
                    }
                }
                while (guardB() != 0) {
                }
            }

            // Each step decodes against the base left by the previous step, so entry order
            // matters. The base ends at the last decoded step.
            var transformed = new ArrayList<PathEntry>(data.path().size());
            for (PathEntry step : data.path()) {
                var p = step.position();
                // Each axis is multiplied by its resolved scale and truncated toward zero by the
                // long cast, e.g. 2.7 becomes 2 and -2.7 becomes -2.
                var vec3 = entity.getPositionCodec().decode(
                        (long) (p.x() * scaleD()),
                        (long) (p.y() * scaleA()),
                        (long) (p.z() * scaleB())
                );
                // The payload is kept as is. The base keeps the decoded vec3, not the converted
                // entity position.
                transformed.add(new PathEntry(PlayerEntity.toPosition(vec3), step.ticks()));
                entity.getPositionCodec().setBase(vec3);
            }

            return InterpolationStates.toPositionPath(transformed, listener);
        } else if (data.position() != null) {
            if (guardD() == 0) {
                while (guardB() != 0) {
                }
            }
            var p = data.position();

            var vec3 = entity.getPositionCodec().decode(
                    (long) (p.x() * scaleC()),
                    (long) (p.y() * scaleD()),
                    (long) (p.z() * scaleA())
            );
            // Moves the base so the next update decodes relative to this position.
            entity.getPositionCodec().setBase(vec3);

            return PositionPath.of(vec3);
        }

        return null;
    }

    /**
     * A non-empty path is followed with rotation flagged as present, and the given position is
     * ignored. A null or empty path moves straight to the given position.
     */
    static void applyPositionUpdate(
            Entity entity,
            PositionSyncData data,
            Vec3 position
    ) {
        guardedUpdate: {
            if (data.path() != null) {
                if (guardC() == 0) {
                    while (guardD() != 0) {
                    }
                }
                if (!data.path().isEmpty()) {
                    if (guardA() == 0) {
                        while (guardC() != 0) {
                        }
                    }
                    entity.moveOrInterpolateTo(InterpolationStates.toPositionPath(data.path(), ((ChunkManager) entity.level()).getCallback()), data.yRot(), data.xRot(), true);
                    break guardedUpdate;
                }
            }
            entity.moveOrInterpolateTo(position, data.yRot(), data.xRot());
            if (guardB() != 0) {
                return;
            }
        }
        while (guardD() != 0) {
        }
    }

    static Vec3 readClientPosition(Entity entity) {
        return entity.getClientPosition();
    }

    /**
     * Copies position, both angles and the ground flag from the packet. The constructor takes them
     * in the order x, y, z, yRot, xRot, onGround.
     */
    static VehicleState vehicleStateOf(ServerboundMoveVehiclePacket packet) {
        var movingTo = packet.movingTo();
        var position = movingTo.position();

        return new VehicleState(
                position.x,
                position.y,
                position.z,
                movingTo.yRot(),
                movingTo.xRot(),
                packet.onGround()
        );
    }

    // Branch guards resolved through the bootstrap method; the loops they drive spin while a guard is non-zero.
    private static int guardB() {
        // Cell 0 belongs to this accessor alone. Sharing an index with another accessor would
        // return that accessor's cached constant.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -5281103317515352169L,
                        -205498404), null);
            } catch (LinkageError error) {
                // A failure is cached too, so every later call rethrows the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrap() {
        // The bootstrap handle is cached in cell 1 and shared by every constant accessor.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is turned into a matching LinkageError so it can be
                // cached and rethrown through get().
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of BootstrapHost.a exactly; any mismatch ends up as a cached
     * NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int guardD() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 4897954182104722187L,
                        -122497269), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardA() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -3137404401615087153L,
                        1694272996), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardC() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 206932867744714163L,
                        2004221921), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float fallbackRotation() {
        // If the bootstrap result is not convertible to float, constant() throws
        // BootstrapMethodError, which is cached like any other linkage failure.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", float.class, -6687733121523488737L,
                        1796971277), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double scaleD() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -4572378546919056864L,
                        -1695177027), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double scaleA() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -883395856866317932L,
                        -1240966053), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double scaleB() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 1906290482796468221L,
                        631238329), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double scaleC() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -6247685411236927957L,
                        -1449106280), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Lazily resolved, cached results of the bootstrap lookups, including any linkage failure.
     */
    private static final class Linkage {
        /**
         * One slot per resolved value; the accessors above own the fixed indices 0 to 9.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // When threads race, only the first stored result is kept. Every caller then returns
            // whatever the slot holds, never its own losing instance.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each call, never cleared.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Handles with fewer than two parameters, or whose first parameter is not a
                // Lookup, are rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested type. The identity handle converts the bootstrap's
                // Object result to it, e.g. a boxed Integer for int.class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, and anything else is wrapped, so callers only
                // need to catch LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the later checks override the
            // generic IncompatibleClassChangeError with the more specific error.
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
            // The cause can be set here because the error was just built with a message-only
            // constructor. It points at the underlying cause, or at the exception itself when
            // there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
