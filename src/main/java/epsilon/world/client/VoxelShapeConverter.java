/*
 * Converts a VoxelShape into a VoxelData made of per-axis coordinate arrays, a flattened grid of
 * full cells read from the shape's DiscreteVoxelShape, a flat double array of its boxes' bounds,
 * and whether the shape is the shared full block. The DiscreteVoxelShape is read through a
 * VarHandle built once at class initialization from a field name resolved at run time. Array
 * sizes, loop bounds and the slots each box bound is written to come from int helpers, each
 * resolving one value through a static method on BootstrapHost and caching it, or its failure, in
 * the nested Linkage cells.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.VoxelData;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class VoxelShapeConverter {

  /**
   * Built during class initialization, so a failure resolving the name or finding the field makes
   * initialization of this class fail rather than a single conversion.
   */
  private static final VarHandle discreteShapeField =
    FieldHandles.findVarHandle(VoxelShape.class, fieldName(), DiscreteVoxelShape.class);

  private VoxelShapeConverter() {
  }

  /**
   * Every part is read from the same shape; the cast of the discrete field below throws if that
   * field does not hold a DiscreteVoxelShape.
   */
  static VoxelData toVoxelData(VoxelShape shape) {
    var axes = Direction.Axis.values();

    // coords gets coordCount() slots but only the first axisBound() are filled, one per
    // Direction.Axis in declaration order; any slots past that stay null, and axisBound() above
    // either length would index out of bounds.
    double[][] coords = new double[coordCount()][];
    for (int i = 0; i < axisBound(); i++) {
      coords[i] = shape.getCoords(axes[i]).toDoubleArray();
    }

    // The VarHandle reads the field straight from this shape instance, giving the cell grid that
    // isFull is queried on below.
    DiscreteVoxelShape discrete = (DiscreteVoxelShape) discreteShapeField.get(shape);
    int xSize = discrete.getXSize();
    int ySize = discrete.getYSize();
    int zSize = discrete.getZSize();
    // The grid is flattened with x varying fastest, then y, then z: index = x + xSize * (y + ySize
    // * z); with xSize 2 and ySize 3, cell (1, 2, 1) lands at 1 + 2 * (2 + 3 * 1) = 11.
    boolean[] full = new boolean[xSize * ySize * zSize];
    for (int z = 0; z < zSize; z++) {
      for (int y = 0; y < ySize; y++) {
        for (int x = 0; x < xSize; x++) {
          full[x + xSize * (y + ySize * z)] = discrete.isFull(x, y, z);
        }
      }
    }

    // Each box takes a block of aabbStride() doubles, and its six bounds go to slots computed from
    // the box index and the resolved stride and offset helpers, so the layout inside a block rests
    // entirely on those values; an empty box list gives an empty array.
    List<AABB> boxes = shape.toAabbs();
    double[] boxData = new double[boxes.size() * aabbStride()];
    for (int i = 0; i < boxes.size(); i++) {
      AABB box = boxes.get(i);
      boxData[i * xStride()] = box.minX;
      boxData[i * yStride() + 1] = box.minY;
      boxData[i * zStride() + minZOffset()] = box.minZ;
      boxData[i * xStride() + coordCount()] = box.maxX;
      boxData[i * zStride() + maxYOffset()] = box.maxY;
      boxData[i * xStride() + maxZOffset()] = box.maxZ;
    }

    // Identity comparison: true only when shape is the very instance Shapes.block() returns, not
    // for a distinct shape that also fills the block.
    return new VoxelData(coords, full, boxData, shape == Shapes.block());
  }

  /**
   * Resolved once through fieldBootstrap, whose bootstrap returns a String, and cached with any
   * LinkageError in cell 0; it passes a String argument where the int helpers pass a long.
   */
  private static String fieldName() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.constant(fieldBootstrap(), MethodHandles.lookup(), "b", String.class, "T@\b|,", 382933361), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * findStatic needs the exact type, so this String-returning handle is looked up separately from
   * bootstrapHandle and kept in its own cell 1; reflective failures become LinkageErrors through
   * failure.
   */
  private static MethodHandle fieldBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", fieldBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType fieldBootstrapType() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * This and the int helpers below each keep one resolved value, or its LinkageError, in their own
   * cell, so a failure is rethrown on every later call without retrying.
   */
  private static int coordCount() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8814095556176290301L, -1983029996), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Looks up BootstrapHost.a with the Object-returning type from bootstrapType and caches it in
   * cell 3, shared by all the int helpers.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static int axisBound() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3568559426404369812L, 1409310928), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int aabbStride() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7037649823477542760L, 1170797667), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int xStride() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3106704813780660625L, 1625128345), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int yStride() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -9137435549924727327L, -1148196563), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int zStride() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3968809800438693253L, 387811267), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int minZOffset() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1331499527292444500L, 767491916), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int maxYOffset() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1743612337045943113L, -1960659614), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int maxZOffset() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6458352591701708269L, 1873291541), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (int) linked.get();
  }

  // Caches each resolved bootstrap value (or its linkage failure) in its own cell.
  private static final class Linkage {
    /**
     * Twelve cells, indices 0 through 11, one per helper in this class; a new helper needs an
     * unused index within this length.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First stored result wins; a racing thread gets back the winner's Linkage, so no cell ever
     * changes once set.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on each call, so a value that failed to resolve keeps failing
     * the same way.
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
     * Checks that the bootstrap takes a Lookup first, calls it, and converts the result to the
     * type in arguments[2] (String or int here), so an unconvertible result throws; non-Error
     * throwables are wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
     * Keeps a LinkageError cause as is, else maps access, missing-method and missing-field
     * exceptions to their Error forms and the rest to IncompatibleClassChangeError, attaching the
     * cause or the exception itself.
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
