/*
 * Adapts a PlayerContext to the game's entity collision context for block-shape and fluid queries.
 * The base class gets the descending flag and bottom Y, but an empty item and no entity. Held-item
 * and entity questions are answered instead by overridden methods that read the player's tracked
 * entry, its entity kind or the local client player, in that order of precedence. Standing on
 * fluid is always refused. Branch values come from static Linkage cells that resolve each value
 * once through BootstrapHost and cache the result or the failure.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.EntityKind;
import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.ModelEntry;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

final class PlayerCollisionContext extends EntityCollisionContext {
   /**
    * The source for held items and for the entity; it is never null, because the constructor
    * checks it.
    */
   final PlayerContext player;

   PlayerCollisionContext(PlayerContext player) {
      this.player = Objects.requireNonNull(player);
      // The base receives an empty stack and a null entity, so held-item and entity lookups must
      // go through the overrides below rather than the base fields.
      super(player.isDescending(), false, player.bottomY(), ItemStack.EMPTY, false, null);
   }

   /**
    * Finds the main-hand equipment for whatever this context stands for and checks whether it is
    * the given item.
    */
   public boolean isHoldingItem(Item item) {
      EntityKind kind = this.player.kind();
      EquipmentSnapshot equipment;
      resolved: {
         // A tracked entry takes precedence: its main-hand slot is read, and an empty snapshot is
         // used when that slot is absent.
         if (this.player.trackedEntry != null) {
            if (firstGuard() == 0) {
               while (true) {
                  if (secondGuard() == 0) {
                     break;
                  }
               }
            }

            equipment = this.player
               .trackedEntry
               .equipment
               .getOrDefault(EquipmentSlot.MAIN_HAND, EquipmentSnapshot.EMPTY);
         } else {
            if (kind instanceof ModelEntry entry) {
               if (secondGuard() == 0) {
                  while (true) {
                     if (thirdGuard() == 0) {
                        break;
                     }
                  }
               }

               // A model entry with no entry data counts as an empty hand.
               if (entry.entryData == null) {
                  if (fourthGuard() == 0) {
                     while (true) {
                        if (fourthGuard() == 0) {
                           break;
                        }
                     }
                  }

                  equipment = EquipmentSnapshot.EMPTY;
               } else {
                  equipment = entry.entryData
                     .equipment
                     .getOrDefault(EquipmentSlot.MAIN_HAND, EquipmentSnapshot.EMPTY);
                  if (fourthGuard() != 0) {
                     break resolved;
                  }
               }

               while (true) {
                  if (thirdGuard() == 0) {
                     break resolved;
                  }
               }
            }

            // A non-null kind that reaches this point counts as an empty hand; only a null kind
            // falls through to the local player's own item.
            if (kind != null) {
               if (firstGuard() == 0) {
                  while (true) {
                     if (secondGuard() == 0) {
                        break;
                     }
                  }
               }

               equipment = EquipmentSnapshot.EMPTY;
            } else {
               // With no tracked entry and no kind, the client player's real main-hand stack is
               // converted through the session.
               equipment = this.player.clientPlayer.session.fromItemStack(this.player.clientPlayer.getMainHandItem());
               if (thirdGuard() != 0) {
                  return equipment.itemStack().getType().getName().toString().equals(BuiltInRegistries.ITEM.getKey(item).toString());
               }
            }
         }
      }

      while (true) {
         if (firstGuard() == 0) {
            break;
         }
      }

      // Both sides are compared as namespaced identifier strings, so a hand holding a trident
      // matches only when both sides render as minecraft:trident.
      return equipment.itemStack().getType().getName().toString().equals(BuiltInRegistries.ITEM.getKey(item).toString());
   }

   /**
    * Returns false for every pair of fluid states, so no fluid surface ever counts as standable
    * here.
    */
   public boolean canStandOnFluid(FluidState lowest, FluidState current) {
      return false;
   }

   /**
    * Resolves the entity with the same precedence as isHoldingItem: tracked entry, then kind, then
    * the local player.
    */
   public Entity getEntity() {
      EntityKind kind = this.player.kind();
      Entity entity;
      if (this.player.trackedEntry != null) {
         // Looked up by the tracked entry's entity id in the player's level.
         entity = this.player.level().entityOf(this.player.trackedEntry.entityId);
      } else if (kind != null) {
         if (fourthGuard() == 0) {
            while (true) {
               if (secondGuard() == 0) {
                  break;
               }
            }
         }

         entity = this.player.level().entityOf(kind);
      } else {
         // With neither a tracked entry nor a kind, the level's local player stands in as the
         // entity.
         entity = this.player.level().getLocalPlayer();
         // This early return and the final return give the same entity.
         if (firstGuard() != 0) {
            return entity;
         }
      }

      while (true) {
         if (thirdGuard() == 0) {
            break;
         }
      }

      return entity;
   }

   // Guard values used by the branch checks above, resolved once through the bootstrap host.
   private static int firstGuard() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6962043654204886680L,
                  -532980721), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (int) linked.get();
   }

   /**
    * Looks up the static bootstrap method a on BootstrapHost once and caches the handle in cell 1;
    * a reflective failure is stored as the matching LinkageError.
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
    * Matches the arguments each constant call passes: a lookup, a name, the requested type, a long
    * and an int.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int secondGuard() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8191522123919873409L,
                  1622250273), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int thirdGuard() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2491772072997295112L,
                  -931347404), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int fourthGuard() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1345107967107861096L,
                  1530003248), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (int) linked.get();
   }

   // Caches each resolved value, or the linkage error raised while resolving it, per cell.
   private static final class Linkage {
      /**
       * Five slots: 0 and 2 to 4 for the guards, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only an empty slot is filled, so under a race the first stored result wins and is what
         // every caller gets back.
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
            // parameters; otherwise BootstrapMethodError is thrown before any call.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through an identity handle of the requested type makes a value
            // that cannot convert fail, and that failure is wrapped below.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * An existing LinkageError cause is returned unchanged; otherwise the exception type picks
       * the matching LinkageError, and IncompatibleClassChangeError is the default.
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
