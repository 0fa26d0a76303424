/*
 * Reads and writes the progress, previous progress and direction fields of a moving piston block
 * entity through VarHandles, exchanging them as a MovingPieceData. The three field names come from
 * a static bootstrap method on BootstrapHost and are resolved while the class initializes, so a
 * resolution failure stops initialization before any method can run. readState adds the collision
 * shape at a position to the captured fields, while writeState puts back only the three fields.
 */
package epsilon.world.client;

import ac.epsilon.MovingPieceData;
import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PistonStateAccessor {
    // Field names are resolved at run time through the bootstrap method.
    private static final VarHandle progressHandle = FieldHandles.findVarHandle(PistonMovingBlockEntity.class, progressFieldName(), float.class);
    /**
     * This is a float field, like progressHandle; direction is looked up as an int field.
     */
    private static final VarHandle previousProgressHandle = FieldHandles.findVarHandle(PistonMovingBlockEntity.class, previousProgressFieldName(), float.class);
    private static final VarHandle directionHandle = FieldHandles.findVarHandle(PistonMovingBlockEntity.class, directionFieldName(), int.class);

    private PistonStateAccessor() {
    }

    /**
     * Only the three fields are copied; the shape in producedState is not written back.
     */
    static void writeState(PistonMovingBlockEntity pistonBlockEntity, MovingPieceData producedState) {
        progressHandle.set(pistonBlockEntity, producedState.progress());
        previousProgressHandle.set(pistonBlockEntity, producedState.previousProgress());
        directionHandle.set(pistonBlockEntity, producedState.direction());
    }

    /**
     * Takes the collision shape of the block state at pistonPos in level, then delegates to
     * readStateFromShape.
     */
    static MovingPieceData readState(PistonMovingBlockEntity pistonBlockEntity, Level level, BlockPos pistonPos) {
        return readStateFromShape(pistonBlockEntity, level.getBlockState(pistonPos).getCollisionShape(level, pistonPos));
    }

    /**
     * Reads the three fields at the moment of the call and converts the given shape with
     * VoxelShapeConverter. The casts match the float and int types the handles were found with.
     */
    static MovingPieceData readStateFromShape(PistonMovingBlockEntity pistonBlockEntity, VoxelShape shapeAtPos) {
        return new MovingPieceData(
                (float) progressHandle.get(pistonBlockEntity),
                (float) previousProgressHandle.get(pistonBlockEntity),
                (int) directionHandle.get(pistonBlockEntity),
                VoxelShapeConverter.toVoxelData(shapeAtPos)
        );
    }

    /**
     * Cell 0. On a miss, constant runs the bootstrap with this class's lookup, String as the
     * requested type, and a String and an int. The result or the error is cached for every later
     * call.
     */
    private static String progressFieldName() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "",
                        1248852388), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Unlike the bootstrap types of the other resolver classes, the fourth argument here is a
     * String and the bootstrap returns String.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 1 is shared by all three field-name resolvers. A failed lookup is converted by failure
     * and cached.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 2, resolved like progressFieldName.
     */
    private static String previousProgressFieldName() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "",
                        121726813), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3. Static fields initialize in textual order, so this name resolves last.
     */
    private static String directionFieldName() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        "", 268920299), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each resolved value, or the error raised while resolving it.
    private static final class ConstantLinkage {
        /**
         * There are four slots, for indices 0 to 3. A larger index would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(4);
        }

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first ConstantLinkage stored in a cell is final, and a losing thread gets the
         * winner's entry back.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error each time, so a failed name is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Expects the bootstrap to return a CallSite whose target type equals arguments[2]. Errors
         * propagate as they are, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                Throwable cause = thrown;
                throw new BootstrapMethodError(cause);
            }

            return made;
        }

        /**
         * After checking that the bootstrap's first parameter is Lookup and that it has at least
         * two, the result is adapted to arguments[2]. A non-String result therefore fails as a
         * ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }

                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                Throwable cause = thrown;
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Picks the LinkageError subtype matching the reflective exception, or reuses one already
         * present as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Object error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError) error;
        }

        /**
         * Rethrows any throwable unchecked; the declared RuntimeException return is never
         * produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
