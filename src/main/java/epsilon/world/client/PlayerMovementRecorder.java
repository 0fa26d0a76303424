package epsilon.world.client;

import ac.epsilon.BootstrapHost;

import com.mojang.authlib.GameProfile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Central hook point for recording Minecraft player movement.
 */
abstract class PlayerMovementRecorder extends Player {
    PlayerMovementRecorder(Level level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /**
     * Movement is applied only when the subclass allows recording and the mover type is simulated
     * on both server and client. Otherwise nothing is applied. The position is passed through
     * unchanged.
     */
    public void recordMovement(MoverType type, Vec3 pos) {
        // Short-circuit: when canRecordMovement() is false, the simulation check is never
        // evaluated.
        if (canRecordMovement() && InterpolationStates.usesServerAndClientSimulation(this, type)) {
            if (guardA() == 0) {
                while (guardC() != 0) {
                }
            }
            applyRecordedMovement(pos);
            if (guardD() != 0) {
                return;
            }
        }
        while (guardB() != 0) {
        }
    }

    /**
     * Checked before anything else; when it returns false, applyRecordedMovement is never called.
     */
    abstract boolean canRecordMovement();

    /**
     * Receives exactly the position given to recordMovement.
     */
    abstract void applyRecordedMovement(Vec3 position);

    // Branch guards resolved through the bootstrap method; the loops they drive spin while a guard is non-zero.
    private static int guardA() {
        // Cell 0 belongs to this accessor alone. Indices 0 to 4 are fixed per accessor and must
        // stay below the array length of 5.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -8403512042944186755L,
                        824702722), null);
            } catch (LinkageError error) {
                // A failure is cached too, so every later call rethrows the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrap() {
        // The bootstrap handle is cached in cell 1 and shared by every guard accessor.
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

    private static int guardC() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -9070158854138079284L,
                        1853610300), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardD() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -1851877655409337328L,
                        1913725361), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int guardB() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -4175077952349958265L,
                        580896535), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Lazily resolved, cached results of the bootstrap lookups, including any linkage failure.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // When threads race, only the first stored result is kept, and every caller returns
            // the slot's content.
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested type. A result not convertible to it becomes a
                // BootstrapMethodError and is cached as a failure.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the later checks override the
            // generic error with the more specific one.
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
