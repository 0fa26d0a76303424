/*
 * Holds one entity's tracker state, copied from a ClientContext. The two factories pick server or
 * client mode and decide whether the context callback is passed on. The constructor copies the
 * world, its server tracker, and the entity id and UUID. getTracker builds an EntityTracker2 on
 * first use and caches it in a mutable field, and getViewers and trackEntity both reach the
 * tracker through it. Integer constants that steer getTracker come from a bootstrap method and are
 * cached in a static array shared by every instance.
 */
package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.ClientContext;
import ac.epsilon.BootstrapHost;
import ac.epsilon.EntityTracker;
import ac.epsilon.EntityTracker2;
import ac.epsilon.ServerTrackerSink;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

final class EntityTrackerHolder {
   /**
    * True only for holders from createServerHolder; it decides in getTracker whether the owner
    * world or EntityTracker2.create builds the tracker.
    */
   private final boolean useServerTracker;
   /**
    * Taken from context.world at construction; trackEntity registers each tracked entity id here
    * together with the callback.
    */
   final ServerTrackerSink serverTracker;
   private final int entityId;
   private final UUID entityUuid;

   /**
    * Entity-type filter handed to the trackers, backed by {@link EntityKinds#isSpecialEntity}.
    */
   private final Predicate<String> typeFilter;
   private final ClientCallback callback;
   /**
    * Null until the first getTracker call, then cached; trackEntity overwrites it with the tracker
    * returned by withEntity.
    */
   private EntityTracker2 tracker;
   /**
    * The context's world: it creates server trackers, receives section positions and is passed to
    * viewer queries.
    */
   private final EntityTracker owner;

   /**
    * Server holder: the owner creates the tracker with the type filter, and the context callback
    * is passed on to viewer queries and tracking.
    */
   static EntityTrackerHolder createServerHolder(ClientContext context, Supplier supplier) {
      return new EntityTrackerHolder(context, true, name -> EntityKinds.isSpecialEntity(name, supplier), context.callback);
   }

   /**
    * Client holder: callback is null, so getViewers and trackEntity pass null on to the
    * trackers.
    */
   static EntityTrackerHolder createClientHolder(ClientContext context, Supplier supplier) {
      return new EntityTrackerHolder(context, false, name -> EntityKinds.isSpecialEntity(name, supplier), null);
   }

   /**
    * Reads context.world and context.data directly, so both must be non-null or construction
    * throws NullPointerException.
    */
   private EntityTrackerHolder(ClientContext context, boolean useServerTracker, Predicate<String> typeFilter, ClientCallback callback) {
      this.useServerTracker = useServerTracker;
      this.typeFilter = typeFilter;
      this.callback = callback;
      this.owner = context.world;
      this.serverTracker = context.world.serverTracker;
      this.entityId = context.data.entityId;
      this.entityUuid = context.data.uuid;
   }

   EntityTracker2 getTracker() {
      if (this.tracker != null) {
         // Cached path; the resolved constants only decide whether the wait loop below runs before
         // the existing tracker is returned.
         if (constant0() == 0) {
            while (true) {
               if (constant1() == 0) {
                  break;
               }
            }
         }
         // Returns the same instance until trackEntity replaces it.
         return this.tracker;
      }

      EntityTracker2 created;
      if (this.useServerTracker) {
         // Only this branch hands typeFilter to the tracker at creation.
         created = this.owner.createTracker(this.entityId, this.entityUuid, this.typeFilter);
      } else {
         // The client tracker gets no filter here; typeFilter still reaches it later as an
         // argument to viewers.
         created = EntityTracker2.create(this.owner, this.entityId, this.entityUuid);
         // Nonzero constant2 stores and returns the new tracker at once, skipping the wait loop.
         if (constant2() != 0) {
            this.tracker = created;
            return this.tracker;
         }
      }

      // Exits as soon as constant3 yields zero; a linkage failure in resolving it surfaces here as
      // the cached LinkageError.
      while (true) {
         if (constant3() == 0) {
            break;
         }
      }

      this.tracker = created;
      return this.tracker;
   }

   void sendSectionPosition(int id, BlockPos pos) {
      // Sends the section that contains the block, not the block itself; block (17, 64, -1)
      // becomes section (1, 4, -1), because each coordinate is shifted right by 4.
      this.owner.setSection(id, SectionPos.asLong(pos));
   }

   List getViewers() {
      // In a client holder the callback is null, so the tracker receives null here.
      return this.getTracker().viewers(this.owner, this.callback, this.typeFilter);
   }

   final void trackEntity(Entity entity) {
      // Registers with the server tracker first, then calls getTracker, which builds the tracker
      // if none exists yet.
      this.serverTracker.track(entity.getId(), this.callback);
      // The result of withEntity replaces the cached tracker, so later getViewers calls see the
      // tracker that includes this entity.
      this.tracker = this.getTracker().withEntity(entity.getId(), entity.getUUID());
   }

   // Each constant is resolved once through the BootstrapHost bootstrap method and cached in its cell.
   private static int constant0() {
      // Cell 0 caches constant0; cell 1 holds the bootstrap handle and cells 2 to 4 hold constant1
      // to constant3.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Resolving the constant also forces the bootstrap handle to be looked up and cached
            // if it is not yet.
            linked = Linkage.keep(0,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8799674940060568308L,
                  618619298), null);
         } catch (LinkageError error) {
            // A failure is cached as well, so every later call rethrows the same error instead of
            // retrying.
            linked = Linkage.keep(0, null, error);
         }
      }
      // Unboxes the cached value, or throws the stored LinkageError.
      return (int) linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Looks up a static method named a on BootstrapHost whose signature must match
            // bootstrapType exactly.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup exceptions are turned into LinkageErrors so that they can be
            // cached like the other failures.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The bootstrap signature is (Lookup, String, Class, long, int) returning Object, matching
      // the five arguments each constant method passes.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int constant1() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7574192555732642908L,
                  1797010573), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant2() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8682311814998723845L,
                  674564366), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant3() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -431616979243492983L,
                  518645534), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (int) linked.get();
   }

   private static final class Linkage {
      /**
       * Holds five lazily filled cells, one per cached value; they stay null until first use.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet means the first result stored wins; if two threads race, both return
         // whichever Linkage landed first.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // The stored error, if any, takes precedence over the value.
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
            // Rejects a bootstrap handle that has fewer than two parameters or whose first
            // parameter is not Lookup.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passes the bootstrap result through an identity handle of the requested type, here
            // int.class, so the result must convert to that type. Other Throwables become
            // BootstrapMethodError, while Errors pass through unchanged.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is, with no wrapping.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // IncompatibleClassChangeError is the fallback; the checks below replace it for the three
         // specific exception kinds.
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
         // The new error's cause is the original cause, or the exception itself when it has none.
         // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
         // cause is that exception.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
