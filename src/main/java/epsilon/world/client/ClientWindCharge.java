/*
 * Mirrors a wind charge projectile as a client-side entity whose state lives in a LinkedEntry. The
 * constructor copies each stored field of the entry into the entity, and clientTick writes the
 * same fields back in the same encodings, so the entry can rebuild an equal entity later. Three
 * fields declared on Projectile and WindCharge are read and written through VarHandles whose field
 * names come from lazily linked constants. Updates arrive through applyUpdate, counting goes
 * through the chunk manager's EntityTracker, and boundingBoxFor builds a box from an entry alone.
 * LinkageCell caches each linked constant, or the error linking raised, in its own fixed slot.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientEvent;
import ac.epsilon.EntityMessage;
import ac.epsilon.EntityPosition;
import ac.epsilon.EntityTracker;
import ac.epsilon.LinkedEntry;
import ac.epsilon.PowerEvent;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.phys.AABB;

final class ClientWindCharge extends WindCharge implements EffectVariant {
   /**
    * These handles are resolved during class initialization; if linking a field name fails,
    * LinkageCell.get throws that error here and the class cannot initialize.
    */
   private static final VarHandle shotFlagHandle = FieldHandles.findVarHandle(Projectile.class, shotFlagName(), boolean.class);
   private static final VarHandle secondFlagHandle = FieldHandles.findVarHandle(Projectile.class, secondFlagName(), boolean.class);
   private static final VarHandle fireCountHandle = FieldHandles.findVarHandle(WindCharge.class, fireCountName(), int.class);
   /**
    * The shared record this entity loads from and writes back to; clientTick dereferences it
    * without a null check, while countPlayerPassengers tolerates null.
    */
   private final LinkedEntry entry;

   ClientWindCharge(ChunkManager chunkManager, LinkedEntry entry) {
       // The level passed here must be a ChunkManager, because countPlayerPassengers and
       // getFluidInteractionBox cast level() back to it.
       super(defaultEntityType(), chunkManager);
       this.entry = entry;
       // Identity is set from the entry before any data sync, so the entity's id and UUID match
       // the tracker record it mirrors.
       this.setId(entry.entityId);
       this.setUUID(entry.uuid);
       // The bulk data sync comes first; the shared flags and pose written further down then
       // replace whatever the packed data held for those two keys.
       EntityDataBridge.syncEntityData(this, entry.entityData);
       EntityDataBridge.setPosition(this, PlayerEntity.toVec3(entry.position));
       this.setPos(PlayerEntity.toVec3(entry.position));
       this.setOldPosAndRot(PlayerEntity.toVec3(entry.oldPosition), entry.yRotO, entry.xRotO);
       this.setYRot(entry.yRot);
       this.setXRot(entry.xRot);
       // Restoring the codec base keeps the base that clientTick saved, instead of the one setPos
       // may leave behind.
       this.getPositionCodec().setBase(PlayerEntity.toVec3(entry.positionBase));
       this.setDeltaMovement(PlayerEntity.toVec3(entry.deltaMovement));
       // A null owner UUID leaves the entity without an owner, and clientTick writes null back in
       // that case, so the round trip keeps it null.
       this.owner = entry.ownerUuid == null ? null : EntityReference.of(entry.ownerUuid);
       this.tickCount = entry.tickCount;
       this.boardingCooldown = entry.boardingCooldown;
       this.accelerationPower = entry.accelerationPower;
       // VarHandle sets must pass exactly the declared types, boolean and int, matching the
       // lookups above.
       shotFlagHandle.set(this, entry.shotFlag);
       secondFlagHandle.set(this, entry.secondFlag);
       fireCountHandle.set(this, entry.fireCount);
       this.firstTick = entry.firstTick;
       // The supporting block is kept as a packed long or null; null becomes Optional.empty, the
       // inverse of the BlockPos::asLong encoding in clientTick.
       EntityDataBridge.setGroundState(this, entry.onGround, entry.wasOnGround, Optional.ofNullable(entry.supportingBlockPos).map(BlockPos::of));
       EntityDataBridge.setEntityDataValue(this, DATA_SHARED_FLAGS_ID, entry.sharedFlags);
       // Pose is stored by enum name, so a name that is not a Pose constant makes valueOf throw
       // IllegalArgumentException and the construction fails.
       EntityDataBridge.setEntityDataValue(this, DATA_POSE, Pose.valueOf(entry.pose));
       this.setRemainingFireTicks(entry.remainingFireTicks);
       this.fallDistance = entry.fallDistance;
       this.stuckSpeedMultiplier = PlayerEntity.toVec3(entry.stuckSpeedMultiplier);
       this.isInPowderSnow = entry.isInPowderSnow;
       this.wasInPowderSnow = entry.wasInPowderSnow;
       this.wasTouchingWater = entry.wasTouchingWater;
       this.wasEyeInWater = entry.wasEyeInWater;
       EntityStateSync2.setFluidEntries(this, entry.fluidEntries);
   }

   /**
    * Looks the type up in the built-in registry by an id in the default namespace, and does so on
    * every construction.
    */
   private static EntityType defaultEntityType() {
      return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(registeredTypeId()));
   }

   @Override
   public Entity getEntity() {
      return this;
   }

   /**
    * Returns 0 when there is no entry or when the tracker no longer maps this id to this very
    * entry object; otherwise it returns the tracker's count for the id, bounded by the context
    * limit.
    */
   public int countPlayerPassengers() {
      if (this.entry == null) {
         if (entryGuard() == 0) {
            while (true) {
               if (exitGuard() == 0) {
                  return 0;
               }
            }
         }
         return 0;
      }
      EntityTracker tracker = ((ChunkManager)this.level()).context.world;
      int count;
      // This is a reference comparison, so a newer entry registered under the same id counts as
      // stale and yields 0.
      if (tracker.get(this.entry.entityId) == this.entry) {
         if (entryGuard() == 0) {
            while (true) {
               if (loopGuard() == 0) {
                  break;
               }
            }
         }
         // The count walks the tracker's entries from this id, using tracker::lookup to resolve
         // ids, up to the chunk manager's limit.
         count = tracker.entries.count(this.entry.entityId, tracker::lookup, ((ChunkManager)this.level()).context.limit);
      } else {
         count = 0;
         if (earlyExitGuard() != 0) {
            return count;
         }
      }
      while (true) {
         if (loopGuard() == 0) {
            break;
         }
      }
      return count;
   }

   /**
    * Static so a box can be made from an entry without building an entity; the size comes from the
    * type named by boundsTypeId, not from this instance.
    */
   static AABB boundingBoxFor(LinkedEntry entry) {
      EntityDimensions dimensions = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(boundsTypeId())).getDimensions();
      // Half of the horizontal extent on each side: if the divisor returned 2.0, a width of 0.5
      // gives 0.25, so the box spans x - 0.25 to x + 0.25 and likewise on z.
      float widthExtent = dimensions.width() / widthDivisor();
      float height = dimensions.height();
      EntityPosition position = entry.position;
      // The bottom is y minus lowerYOffset and the top is y minus upperYOffset plus the type's
      // height; x and z stay centred on the entry position.
      return new AABB(position.x() - widthExtent, position.y() - lowerYOffset(), position.z() - widthExtent, position.x() + widthExtent, position.y() - upperYOffset() + height, position.z() + widthExtent);
   }

   @Override
   public AABB getFluidInteractionBox() {
      // The box the superclass computes is passed through the chunk manager, so it decides the
      // final box for fluid checks.
      return ((ChunkManager)this.level()).adjustBox(super.getFluidInteractionBox());
   }

   @Override
   public void applyUpdate(ClientEvent event) {
      // Vehicle handling gets the event first; when applyPacket returns true the event counts as
      // consumed and nothing below runs.
      if (VehicleSyncHandler.applyPacket(this, event)) {
         if (exitGuard() == 0) {
            while (true) {
               if (earlyExitGuard() == 0) {
                  return;
               }
            }
         }
      } else {
         // Only power and entity-data events change state here; any other event type is ignored.
         switch(event) {
         case PowerEvent power:
            // The power value replaces the acceleration power, which clientTick then copies back
            // into the entry.
            this.accelerationPower = power.value();
            break;
         case EntityMessage message:
            // Falls into the empty default, which does nothing more.
            EntityDataBridge.applyDataUpdate(this, message);
         default:
         }
      }

   }

   @Override
   public void clientTick() {
      // The packed data is built with the previous data as input, and the result replaces it.
      this.entry.entityData = EntityDataBridge.packAllData(this, this.entry.entityData);
      this.entry.position = PlayerEntity.toPosition(this.position());
      this.entry.oldPosition = PlayerEntity.toPosition(this.oldPosition());
      this.entry.positionBase = PlayerEntity.toPosition(this.getPositionCodec().getBase());
      this.entry.deltaMovement = PlayerEntity.toPosition(this.getDeltaMovement());
      this.entry.yRot = this.getYRot();
      this.entry.xRot = this.getXRot();
      this.entry.yRotO = this.yRotO;
      this.entry.xRotO = this.xRotO;
      UUID ownerUuid;
      // Resolves the owner's UUID, or null when there is no owner, matching the constructor's null
      // handling.
      resolved: {
         if (this.owner == null) {
            if (entryGuard() == 0) {
               while (true) {
                  if (exitGuard() == 0) {
                     break;
                  }
               }
            }
            ownerUuid = null;
         } else {
            ownerUuid = this.owner.getUUID();
            if (earlyExitGuard() != 0) {
               break resolved;
            }
         }
         while (true) {
            if (loopGuard() == 0) {
               break;
            }
         }
      }
      this.entry.ownerUuid = ownerUuid;
      this.entry.tickCount = this.tickCount;
      this.entry.boardingCooldown = this.boardingCooldown;
      this.entry.accelerationPower = this.accelerationPower;
      // The casts must match the declared handle types, or the VarHandle get fails with a
      // WrongMethodTypeException.
      this.entry.shotFlag = (boolean)shotFlagHandle.get(this);
      this.entry.secondFlag = (boolean)secondFlagHandle.get(this);
      this.entry.fireCount = (int)fireCountHandle.get(this);
      this.entry.firstTick = this.firstTick;
      this.entry.onGround = this.onGround();
      this.entry.wasOnGround = EntityDataBridge.getWasOnGround(this);
      // Encodes the supporting block as a packed long, or null when there is none, for the
      // constructor to decode with BlockPos::of.
      this.entry.supportingBlockPos = this.mainSupportingBlockPos.map(BlockPos::asLong).orElse(null);
      this.entry.sharedFlags = this.getEntityData().get(DATA_SHARED_FLAGS_ID);
      // Saved as the enum name so the constructor can rebuild it with Pose.valueOf.
      this.entry.pose = this.getPose().name();
      this.entry.remainingFireTicks = this.getRemainingFireTicks();
      this.entry.fallDistance = this.fallDistance;
      this.entry.stuckSpeedMultiplier = PlayerEntity.toPosition(this.stuckSpeedMultiplier);
      this.entry.isInPowderSnow = this.isInPowderSnow;
      this.entry.wasInPowderSnow = this.wasInPowderSnow;
      this.entry.wasTouchingWater = this.wasTouchingWater;
      this.entry.wasEyeInWater = this.wasEyeInWater;
      // Fluid entries are copied last, mirroring the constructor's order.
      this.entry.fluidEntries = EntityStateSync2.getFluidEntries(this);
   }

   // Each accessor below resolves its value once through a BootstrapHost bootstrap and caches it in a LinkageCell slot.
   private static String shotFlagName() {
      // Slot 0 is filled on the first call; a cached linkage error is rethrown by get on every
      // later call instead of linking again.
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1801234592), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Looks up the static String bootstrap on BootstrapHost once; a reflective failure is turned
    * into a LinkageError by failure and cached like any other error.
    */
   private static MethodHandle stringBootstrap() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType stringBootstrapType() {
      // Matches the arguments the String accessors pass to constant: a lookup, a name, the
      // requested class, a string and an int.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String secondFlagName() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1307756106), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String fireCountName() {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1705707541), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String registeredTypeId() {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 362967762), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }
      return (String)linked.get();
   }

   private static int entryGuard() {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, 6820460924243427963L, 961501558), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }
      return (int)linked.get();
   }

   /**
    * Shared by every non-String accessor; it caches the handle in slot 6 the same way
    * stringBootstrap uses slot 1.
    */
   private static MethodHandle valueBootstrap() {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, MethodHandles.lookup().findStatic(BootstrapHost.class, "", valueBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(6, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType valueBootstrapType() {
      // Returns Object so one bootstrap can serve int, float and double results; constant converts
      // the Object to the requested type.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int exitGuard() {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, 8667356562468468562L, 107855683), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }
      return (int)linked.get();
   }

   private static int loopGuard() {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, -5295508667412801087L, -743376924), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }
      return (int)linked.get();
   }

   private static int earlyExitGuard() {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, -4799372743437439014L, 1768386266), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }
      return (int)linked.get();
   }

   private static String boundsTypeId() {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -493241968), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }
      return (String)linked.get();
   }

   private static float widthDivisor() {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            // The float comes back boxed from the cell, and the cast unboxes it; a value of
            // another type would already have failed inside constant.
            linked = LinkageCell.keep(11, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", float.class, 4954318141842308093L, 2037265452), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }
      return (float)linked.get();
   }

   private static double lowerYOffset() {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", double.class, 6572080040451082973L, -1213484762), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }
      return (double)linked.get();
   }

   private static double upperYOffset() {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", double.class, 6092078772383499828L, 1890668749), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }
      return (double)linked.get();
   }

   // Holds either a resolved bootstrap value or the linkage error to rethrow on every access.
   private static final class LinkageCell {
      /**
       * One slot per accessor, 0 through 13, so every slot index used above must stay below this
       * length.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(14);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int id, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored cell: if two threads link the same slot at
         // once, both get the winner's cell and the other result is dropped.
         cells.compareAndSet(id, null, new LinkageCell(value, error));
         return cells.get(id);
      }

      Object get() {
         if (this.error != null) {
            // The same error instance is thrown on each access, so a failed link is never retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap once and returns its result converted to the class in arguments[2], the
       * requested type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // A bootstrap needs at least two parameters with a Lookup first; anything else fails
            // as a BootstrapMethodError before it is called.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // Passing the result through identity of the requested type converts it: for
               // int.class a non-Integer result throws ClassCastException, which the handler below
               // wraps.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
       * as is; otherwise, for example, a NoSuchMethodException with no cause becomes a
       * NoSuchMethodError whose cause is that exception.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the fallback for exception types not matched by the
            // checks below.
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
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

}
