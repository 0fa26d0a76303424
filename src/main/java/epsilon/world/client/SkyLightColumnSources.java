/*
 * Supplies sky-light source heights for one chunk column on demand. Instead of scanning every
 * column when filled, it computes a column's height only the first time update, getLowestSourceY
 * or getHighestLowestSourceY asks for it, and then defers to the superclass. On a miss in
 * updatedMask, computeSource scans the column from the highest non-empty section down to the first
 * occluding block. It writes that height into the superclass's BitStorage through a VarHandle.
 * fillFrom clears the mask so heights are recomputed after a refill, and every index constant and
 * the storage field name is resolved once and cached in Linkage.cells.
 */
package epsilon.world.client;

import ac.epsilon.BlockVisitor;
import ac.epsilon.BlockOutOfRangeException;
import ac.epsilon.ChunkColumn;
import ac.epsilon.BootstrapHost;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Direction;
import net.minecraft.util.BitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;

final class SkyLightColumnSources extends ChunkSkyLightSources {
   /**
    * The superclass's BitStorage field is reached through this handle, using a name resolved by
    * storageFieldName() while the class initialises; a resolution failure there stops the class
    * from initialising.
    */
   private static final VarHandle storageHandle = FieldHandles.findVarHandle(ChunkSkyLightSources.class, storageFieldName(), BitStorage.class);
   private final ChunkColumn column;
   /**
    * May be null; when set, it is consulted once per column before its height is computed, and it
    * can abort that computation.
    */
   private final BlockVisitor listener;
   /**
    * Stored heights are offset by minY - 1, so a column with no occluder stores zero; for
    * instance, with minY = -64 an occluder found at -60 stores -60 - (-65) = 5.
    */
   private final int minY;
   /**
    * Highest section index holding a non-air block, or -1 when every section is air-only or the
    * list is empty; in that case findTopOccluder's loop never runs.
    */
   private final int topSectionIndex;
   // One bit per column whose source height has already been computed.
   private final long[] updatedMask;

   SkyLightColumnSources(LevelHeightAccessor level, ChunkColumn column, BlockVisitor listener) {
      super(level);
      // Java zero-fills the new array, so every column starts as not yet computed.
      this.updatedMask = new long[this.sectionIndexShift()];
      this.column = column;
      this.listener = listener;
      this.minY = level.getMinY();
      int top = column.getSections().size() - 1;

      // Skips air-only sections at the top so later column scans start at the first section that
      // can hold an occluder; the top >= 0 test stops the loop before index -1.
      while(top >= 0 && this.getSection(top).hasAirOnly()) {
         --top;
      }

      this.topSectionIndex = top;
   }

   private LevelChunkSection2 getSection(int index) {
      return this.column.getSections().get(index);
   }

   // Computes the source height of one column lazily, at most once until the next fill.
   private void computeSource(int index) {
      // The column's bit sits at index masked by bitMaskShift() within the word selected by index
      // >>> wordShift(); when that bit is already set the method returns without recomputing.
      long bit = this.bitMaskBase() << (index & this.bitMaskShift());
      if ((this.updatedMask[index >>> this.wordShift()] & bit) != this.zeroLong()) {
         if (this.zeroInt() == 0) {
            while(true) {
               if (this.spinFlag() == 0) {
                  return;
               }
            }
         }

         return;
      }

      // Local X and Z come from bit fields of the column index, and world coordinates for the
      // listener are built from the column's chunk coordinates plus index bits.
      int localX = index & this.localMask();
      int localZ = index >>> this.chunkZShift();
      int worldX = (this.column.chunkX() << this.chunkXShift()) + localX;
      int worldZ = (this.column.chunkZ() << this.chunkZShift()) + (index >>> this.sectionIndexShift());
      if (this.listener != null) {
         if (this.zeroInt() == 0) {
            while(true) {
               if (this.spinFlag2() == 0) {
                  break;
               }
            }
         }

         // The exception carries the listener's description, and the mask bit stays clear, so a
         // later request for the same column asks the listener again.
         if (this.listener.isBlocking(worldX, worldZ)) {
            throw new BlockOutOfRangeException(this.listener.describe(worldX, worldZ));
         }
      }

      // Computed and stored relative to minY - 1, so the lowest possible result, minY - 1, is
      // written as zero.
      int topY = this.findTopOccluder(localX, localZ);
      ((BitStorage)storageHandle.get(this)).set(index, topY - (this.minY - 1));
      // The bit is set only after the storage write, so an exception from the scan or the write
      // leaves the column marked as not computed.
      this.updatedMask[index >>> this.wordShift2()] |= bit;
   }

   private int findTopOccluder(int localX, int localZ) {
      // Holds the block just above the one being tested; it starts as air for the space above the
      // top section and is reset to air after an air-only section, since all of that section's
      // blocks are air.
      BlockState passedState = Blocks.AIR.defaultBlockState();

      for(int sectionIndex = this.topSectionIndex; sectionIndex >= 0; --sectionIndex) {
         LevelChunkSection2 section = this.column.getSections().get(sectionIndex);
         if (section.hasAirOnly()) {
            passedState = Blocks.AIR.defaultBlockState();
         } else {
            // Each section is scanned from localY = localMask() down to zero, so the first hit is
            // the highest blocking block in the column.
            for(int localY = this.localMask(); localY >= 0; --localY) {
               BlockState state = section.getBlockState(localX, localY, localZ);
               boolean blocks = state.getLightDampening() != 0;
               // A block ends the scan if it dampens any light, or if the upward face of this
               // block and the downward face of the block above occlude each other; either way the
               // source starts one block above it.
               if (blocks
                  || Shapes.faceShapeOccludes(LightEngine.getOcclusionShape(passedState, Direction.DOWN), LightEngine.getOcclusionShape(state, Direction.UP))) {
                  // The absolute Y is the section's base height, built from minY and the section
                  // index, plus localY + 1; Math.max keeps the result from dropping below minY -
                  // 1.
                  int absoluteY = ((this.minY >> this.sectionIndexShift()) + sectionIndex << this.chunkXShift()) + localY + 1;
                  return Math.max(absoluteY, this.minY - 1);
               }

               passedState = state;
            }
         }
      }

      // No occluder in any section means light reaches the bottom, which is stored as zero.
      return this.minY - 1;
   }

   @Override
   public boolean update(BlockGetter level, int x, int y, int z) {
      // The column at x + z * rowStride() is computed first, so the superclass's update works on a
      // real height rather than one left stale since the last fillFrom.
      this.computeSource(x + z * this.rowStride());
      return super.update(level, x, y, z);
   }

   @Override
   public int getLowestSourceY(int x, int z) {
      // Same ordering as update: the column's height is computed before the superclass reads it.
      this.computeSource(x + z * this.rowStride2());
      return super.getLowestSourceY(x, z);
   }

   @Override
   public int getHighestLowestSourceY() {
      // The superclass reads every stored height here, so each index from 0 to sectionCount() - 1
      // is computed first; columns already done return at the mask check.
      for(int i = 0; i < this.sectionCount(); ++i) {
         this.computeSource(i);
      }

      return super.getHighestLowestSourceY();
   }

   @Override
   public void fillFrom(ChunkAccess chunk) {
      // The superclass fills first and the mask is cleared afterwards, so whatever the superclass
      // wrote is treated as stale and recomputed by this class's scan on first request.
      super.fillFrom(chunk);
      Arrays.fill(this.updatedMask, this.emptyLong());
   }

   private static String storageFieldName() {
      // Cell 0 caches the field name; a LinkageError is cached too, so every later call rethrows
      // the same error instead of resolving again.
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1552969089), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (String)linked.get();
   }

   private static MethodHandle stringBootstrap() {
      // Cell 1 caches a static handle on BootstrapHost with the type from stringBootstrapType(); a
      // ReflectiveOperationException is turned into a LinkageError by Linkage.failure before being
      // cached.
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stringBootstrapType() {
      // Bootstrap signature (Lookup, String, Class, String, int) returning String.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static int sectionIndexShift() {
      // Each accessor from here on follows one pattern: the first call finds its cell empty,
      // resolves the value through constantBootstrap(), and stores it with Linkage.keep; later
      // calls return the cached boxed value.
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -938373310884212197L, 342152545), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static MethodHandle constantBootstrap() {
      // Cell 3 caches the handle shared by all numeric constant accessors; a failure here is
      // cached and makes each of them fail too.
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BootstrapHost.class, "", constantBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(3, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constantBootstrapType() {
      // The Class argument is int.class or long.class at each call site, and the Object result is
      // unboxed by the caller's cast.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static long bitMaskBase() {
      // Cell 4; computeSource shifts this value left by the masked index to form the column's mask
      // bit.
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class, -7417666371740871748L, -1749852791), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static int bitMaskShift() {
      // Cell 5; masks the column index to a bit position within one mask word.
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 4449885658539592409L, 539117919), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int wordShift() {
      // Cell 6; selects the mask word when testing a column's bit, while wordShift2() selects it
      // when setting the bit.
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -3177387871852973783L, 656123266), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static long zeroLong() {
      // Cell 7; compared against the masked word to decide whether a column is already computed.
      Linkage linked = (Linkage)Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class, -8041779404324777962L, -1008438537), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static int zeroInt() {
      Linkage linked = (Linkage)Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -5611414634852235173L, -1008438537), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int spinFlag() {
      Linkage linked = (Linkage)Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 3908181474279458188L, -1530450479), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int chunkXShift() {
      // Cell 10; used both to place the chunk's X origin and to turn a section number into a Y
      // coordinate in findTopOccluder.
      Linkage linked = (Linkage)Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 4469872415576216106L, -2049609869), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int localMask() {
      // Cell 11; serves both as the local X mask and as the starting localY of each section scan.
      Linkage linked = (Linkage)Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -2409373683995783329L, 744386927), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int chunkZShift() {
      Linkage linked = (Linkage)Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -5927446529689924460L, -511106505), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int spinFlag2() {
      Linkage linked = (Linkage)Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 2970120621568105984L, 352296185), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int wordShift2() {
      Linkage linked = (Linkage)Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -3128578117724956941L, -1594329885), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int rowStride() {
      // Cell 15; row stride that update multiplies z by to form the column index.
      Linkage linked = (Linkage)Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 5688078220425863735L, -2073943062), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int rowStride2() {
      // Cell 16; row stride used by getLowestSourceY.
      Linkage linked = (Linkage)Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -9173971089375749614L, -1538130928), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int sectionCount() {
      // Cell 17; upper bound of the loop in getHighestLowestSourceY.
      Linkage linked = (Linkage)Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -8436526174547148152L, 1616767405), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static long emptyLong() {
      // Cell 18; fill value for updatedMask in fillFrom.
      Linkage linked = (Linkage)Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", long.class, -1440311759969527200L, 1220325229), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }

      return (Long)linked.get();
   }

   // Caches each lazily resolved constant or bootstrap handle, or the error met while resolving it.
   private static final class Linkage {
      /**
       * One slot for each cell index 0 through 18 used above; once a slot is set it is never
       * replaced.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(19);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty slot, so when threads race, each returns
         // whichever Linkage was stored first and all callers see the same value or error.
         cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         // A cached error is rethrown on every call rather than only the first.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The bootstrap must return a CallSite whose target type equals arguments[2]; Errors pass
       * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take a Lookup first and at least two parameters; passing its
            // result through an identity handle of the requested class converts it to that type
            // and fails if it does not fit.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError cause is reused as is; otherwise IllegalAccessException maps to
         // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         // NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         // exception.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               converted = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               converted = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               converted = new NoSuchFieldError(error.getMessage());
            }

            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
         }
      }

      /**
       * The unchecked generic cast lets any Throwable be rethrown without being declared; the
       * RuntimeException return type is never produced.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
