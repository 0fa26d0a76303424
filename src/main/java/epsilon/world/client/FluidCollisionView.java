/*
 * Gives collision code a read-only view of one fluid block, with its level, falling flag, raw
 * height and block coordinates fixed at construction. The fluid height and the flow vector are
 * worked out lazily through the owning PlayerContext and stored per instance, so later calls reuse
 * them. The owner serves as the block getter for the sturdy-face check and for FluidState.getFlow.
 * Constants and branch values come from the static method a on BootstrapHost through the nested
 * Linkage cells, and each cell keeps its first result or failure for the life of the class.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.FluidView;
import ac.epsilon.LevelAccess;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

final class FluidCollisionView implements FluidView {
   private final LevelAccess level;
   private final boolean falling;
   private final float height;
   private final FluidState fluidState;
   private final int blockX;
   private final int blockY;
   private final int blockZ;
   /**
    * Holds the fluid height once getFluidHeight has filled it; a NaN here means not yet computed,
    * and nothing resets it, so an instance reflects its block as it was when first queried.
    */
   private float cachedFluidHeight;
   /**
    * One flow vector shared by all three axis getters; it stays null until the first of them calls
    * FluidState.getFlow.
    */
   private Vec3 cachedFlow;
   /**
    * Supplies the settings, block states and positions used below, and is passed as the block
    * getter to isFaceSturdy and getFlow.
    */
   final PlayerContext owner;

   FluidCollisionView(PlayerContext owner, LevelAccess level, boolean falling, float height, FluidState fluidState, int blockX, int blockY, int blockZ) {
      // The owner is checked for null because every lookup goes through it; the other arguments
      // are stored as given, without checks.
      this.owner = Objects.requireNonNull(owner);
      // Sentinel until the fluid height is first computed
      this.cachedFluidHeight = unsetHeight();
      this.level = level;
      this.falling = falling;
      this.height = height;
      this.fluidState = fluidState;
      this.blockX = blockX;
      this.blockY = blockY;
      this.blockZ = blockZ;
   }

   public LevelAccess getLevel() {
      return this.level;
   }

   public boolean isFalling() {
      return this.falling;
   }

   public float getHeight() {
      return this.height;
   }

   /**
    * Returns the raw height when fluid physics is off, otherwise a height computed once and then
    * cached.
    */
   public float getFluidHeight() {
      // With fluid physics off, the raw height is returned on each call and the cache is neither
      // read nor written.
      if (!this.owner.clientPlayer.session.context.settings.fluidPhysicsEnabled()) {
         if (firstGuard() == 0) {
            while (true) {
               if (secondGuard() == 0) {
                  break;
               }
            }
         }

         return this.height;
      }

      // Only the first call with fluid physics on reaches this branch, because the computed height
      // replaces the NaN.
      if (Float.isNaN(this.cachedFluidHeight)) {
         if (secondGuard() == 0) {
            while (true) {
               if (secondGuard() == 0) {
                  break;
               }
            }
         }

         float computedHeight;
         computed: {
            settled: {
               if (this.fluidState.isSource()) {
                  if (thirdGuard() == 0) {
                     while (true) {
                        if (thirdGuard() == 0) {
                           break;
                        }
                     }
                  }

                  BlockPos pos;
                  // For a source at (10, 64, 5) this reads the state at (10, 65, 5) and asks
                  // whether its downward face is sturdy.
                  if (this.owner
                     .getBlockState(pos = this.owner.posAt(this.blockX, this.blockY + 1, this.blockZ))
                     .isFaceSturdy(this.owner, pos, Direction.DOWN)) {
                     if (fourthGuard() == 0) {
                        while (true) {
                           if (fourthGuard() == 0) {
                              break;
                           }
                        }
                     }

                     // A source block covered by a sturdy face uses a fixed height
                     computedHeight = coveredSourceHeight();
                     break settled;
                  }
               }

               // Non-source fluids, and sources with no sturdy cover above, keep the height passed
               // to the constructor.
               computedHeight = this.height;
               if (firstGuard() != 0) {
                  break computed;
               }
            }

            while (true) {
               if (fourthGuard() == 0) {
                  break;
               }
            }
         }

         this.cachedFluidHeight = computedHeight;
         // This early return and the final return give the same cached value.
         if (firstGuard() != 0) {
            return this.cachedFluidHeight;
         }
      }

      while (true) {
         if (thirdGuard() == 0) {
            break;
         }
      }

      return this.cachedFluidHeight;
   }

   /**
    * The first axis getter to run computes the flow at the block's own position and the other two
    * reuse it, so X, Y and Z always come from one vector.
    */
   public double getFlowX() {
      if (this.cachedFlow == null) {
         if (secondGuard() == 0) {
            while (true) {
               if (fourthGuard() == 0) {
                  break;
               }
            }
         }

         // The flow is taken at the fluid's own block, unlike the height check, which looks one
         // block above.
         this.cachedFlow = this.fluidState
            .getFlow(this.owner, this.owner.posAt(this.blockX, this.blockY, this.blockZ));
         if (firstGuard() != 0) {
            return this.cachedFlow.x;
         }
      }

      while (true) {
         if (thirdGuard() == 0) {
            break;
         }
      }

      return this.cachedFlow.x;
   }

   /**
    * Same lazy path as getFlowX, returning the vertical component.
    */
   public double getFlowY() {
      if (this.cachedFlow == null) {
         if (secondGuard() == 0) {
            while (true) {
               if (fourthGuard() == 0) {
                  break;
               }
            }
         }

         this.cachedFlow = this.fluidState
            .getFlow(this.owner, this.owner.posAt(this.blockX, this.blockY, this.blockZ));
         if (firstGuard() != 0) {
            return this.cachedFlow.y;
         }
      }

      while (true) {
         if (thirdGuard() == 0) {
            break;
         }
      }

      return this.cachedFlow.y;
   }

   /**
    * Same lazy path as getFlowX, returning the Z component.
    */
   public double getFlowZ() {
      if (this.cachedFlow == null) {
         if (secondGuard() == 0) {
            while (true) {
               if (fourthGuard() == 0) {
                  break;
               }
            }
         }

         this.cachedFlow = this.fluidState
            .getFlow(this.owner, this.owner.posAt(this.blockX, this.blockY, this.blockZ));
         if (firstGuard() != 0) {
            return this.cachedFlow.z;
         }
      }

      while (true) {
         if (thirdGuard() == 0) {
            break;
         }
      }

      return this.cachedFlow.z;
   }

   /**
    * Resolves the starting value of cachedFluidHeight through cell 0; the first result or
    * LinkageError is stored, and each later call returns that value or rethrows that error.
    */
   private static float unsetHeight() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -6809747814857191119L,
                  1742160928), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (float) linked.get();
   }

   /**
    * Looks up the static bootstrap method a on BootstrapHost once and caches the handle in cell 1;
    * Linkage.failure turns a reflective failure into the matching LinkageError, so callers only
    * ever see Errors.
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

   /**
    * Matches the arguments every constant call passes: a lookup, a name, the requested type, a
    * long and an int, with Object as the return type.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Each guard resolves an int through its own cell, so within one class load repeated calls
    * return the same value.
    */
   private static int firstGuard() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -906773347794232218L,
                  1006027277), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int secondGuard() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5199750732125274083L,
                  183530538), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int thirdGuard() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1851730669234685972L,
                  268499599), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int fourthGuard() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5550988845949199530L,
                  -831313013), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Resolves the height used for a source block under a sturdy face and caches it in cell 6.
    */
   private static float coveredSourceHeight() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -549762607910757149L,
                  1949890547), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      return (float) linked.get();
   }

   // Caches each resolved value, or the linkage error raised while resolving it, per cell.
   private static final class Linkage {
      /**
       * Seven slots: 0 for the unset height, 1 for the bootstrap handle, 2 to 5 for the guards and
       * 6 for the covered source height.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty slot, so when threads race the first stored result
         // wins and each caller gets that one back instead of its own.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored failure is rethrown on every access, so a failed resolution is never retried.
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2];
       * Errors pass through and any other throwable becomes a BootstrapMethodError.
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
            // The bootstrap must take a Lookup as its first parameter and have at least two
            // parameters before it is invoked.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The result goes through an identity handle of the requested type, so a value that
            // cannot convert to it fails with ClassCastException, which the catch below wraps.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError: an existing LinkageError cause is returned as
       * is; otherwise the exception becomes IllegalAccessError, NoSuchMethodError,
       * NoSuchFieldError or, by default, IncompatibleClassChangeError, with its cause kept.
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

      /**
       * Throws any throwable without declaring it by casting to the inferred type parameter; the
       * return type lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
