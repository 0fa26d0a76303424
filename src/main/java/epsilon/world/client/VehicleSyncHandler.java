/*
 * Applies server-sent movement events to a client-side vehicle entity. For each event it chooses
 * between smooth interpolation and an immediate snap, based on whether the vehicle's id is in
 * fallResets.trackedVehicles and how large the correction is, and then repositions the local
 * rider. After some corrections of vehicles the local side controls, a snapshot of the vehicle
 * goes to handler.context.recordVehicleState. Every distance threshold and swallowed event id
 * comes from accessors that resolve a value once through a bootstrap method on BootstrapHost. Each
 * accessor caches either the value or the failure in a shared cell, so later calls return the same
 * value or rethrow the same error.
 */
package epsilon.world.client;

import ac.epsilon.VehicleState;
import ac.epsilon.TeleportTarget;
import ac.epsilon.LerpSyncData;
import ac.epsilon.VehicleSyncData;
import ac.epsilon.ClientEvent;
import ac.epsilon.PositionSyncData;
import ac.epsilon.TeleportSyncData;
import ac.epsilon.VehicleMoveData;
import ac.epsilon.MotionSyncData;
import ac.epsilon.BootstrapHost;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds static methods only; the private constructor keeps it from being instantiated.
 */
final class VehicleSyncHandler {

    /**
     * Resolved during class initialisation, so a linkage failure of cell 0 is raised when the
     * class first loads rather than at first use.
     */
    private static final double GROUND_CHECK_DEPTH = VehicleSyncHandler.opaqueDouble0();

    private VehicleSyncHandler() {
    }

    /**
     * Returns true when the event is one of the five handled record types and has been applied,
     * and false for any other type, leaving the vehicle unchanged so the caller can deal with it.
     */
    static boolean applyPacket(Entity vehicle, ClientEvent packet) {
        // The vehicle's level must be a ChunkManager; otherwise the cast throws before any case is
        // tested, even for events that would fall through to default.
        ChunkManager handler = (ChunkManager) vehicle.level();
        switch (packet) {
            case VehicleSyncData vehiclePosition -> MovementSync.applyMovementState(vehicle, vehiclePosition);
            case PositionSyncData syntheticVehicleMove -> {
                Vec3 position = PlayerEntity.toVec3(syntheticVehicleMove.position());
                // The codec base is updated before the authority check, so vehicles the client
                // controls still keep it at the server's position.
                vehicle.getPositionCodec().setBase(position);
                // For a locally authoritative vehicle the client's own simulation is kept:
                // position, rotation and the ground flag stay untouched.
                if (vehicle.isLocalInstanceAuthoritative()) {
                    return true;
                }
                // Squared distance, so the threshold is compared with a squared length; an offset
                // of (3, 4, 0) gives 25.
                boolean largeCorrection = vehicle.position().distanceToSqr(position) > VehicleSyncHandler.opaqueDouble1();
                // Tracked vehicles are moved smoothly unless the correction is large
                if (handler.context.fallResets.trackedVehicles.contains(vehicle.getId()) && !largeCorrection) {
                    MovementSync.applyPositionUpdate(vehicle, syntheticVehicleMove, position);
                } else {
                    vehicle.snapTo(position, syntheticVehicleMove.yRot(), syntheticVehicleMove.xRot());
                }
                // If interpolation is running, the rider is not moved here.
                if (!vehicle.isInterpolating()) {
                    VehicleSyncHandler.syncRiderPosition(vehicle, handler);
                }
                vehicle.setOnGround(syntheticVehicleMove.onGround());
            }
            case TeleportSyncData serverInitiatedVehicleMove -> {
                TeleportTarget move = serverInitiatedVehicleMove.target();
                // Each coordinate, rotation and delta can independently be relative to the current
                // state or absolute.
                var relative = Relative.unpack(move.relatives().getFullMask());
                PositionMoveRotation target = new PositionMoveRotation(new Vec3(move.x(), move.y(), move.z()), new Vec3(move.deltaX(), move.deltaY(), move.deltaZ()), move.yRot(), move.xRot());
                PositionMoveRotation current = PositionMoveRotation.of(vehicle);
                // Relative components are added to the current value and absolute ones replace it;
                // with current x 10 and packet x 2, a relative X gives 12, an absolute X gives 2.
                PositionMoveRotation packetTarget = PositionMoveRotation.calculateAbsolute(current, target, relative);
                // Only a teleport that sets all three coordinates absolutely on an untracked,
                // locally authoritative vehicle is untrusted and so always snaps.
                boolean isTrusted = handler.context.fallResets.trackedVehicles.contains(vehicle.getId()) || !vehicle.isLocalInstanceAuthoritative() || relative.contains(Relative.X) || relative.contains(Relative.Y) || relative.contains(Relative.Z);
                boolean largeCorrection = current.position().distanceToSqr(packetTarget.position()) > VehicleSyncHandler.opaqueDouble5();
                boolean interpolate = isTrusted && !largeCorrection;
                if (interpolate) {
                    vehicle.moveOrInterpolateTo(packetTarget.position(), packetTarget.yRot(), packetTarget.xRot());
                    vehicle.setDeltaMovement(packetTarget.deltaMovement());
                } else {
                    vehicle.setPos(packetTarget.position());
                    vehicle.setDeltaMovement(packetTarget.deltaMovement());
                    vehicle.setYRot(packetTarget.yRot());
                    vehicle.setXRot(packetTarget.xRot());
                    // The previous-tick state is rebuilt with the same relative rules, so render
                    // interpolation stays consistent; old x 9, relative X with x 2 gives old x 11,
                    // while an absolute X makes old x equal the new x.
                    PositionMoveRotation overwriteOld = new PositionMoveRotation(vehicle.oldPosition(), Vec3.ZERO, vehicle.yRotO, vehicle.xRotO);
                    PositionMoveRotation calculatedOld = PositionMoveRotation.calculateAbsolute(overwriteOld, target, relative);
                    vehicle.setOldPosAndRot(calculatedOld.position(), calculatedOld.yRot(), calculatedOld.xRot());
                }
                vehicle.setOnGround(serverInitiatedVehicleMove.onGround());
                // Short-circuiting means the rider is synced only on the snap path, and the state
                // is recorded only when the rider was actually moved and the vehicle is locally
                // authoritative.
                if (!interpolate && VehicleSyncHandler.syncRiderPosition(vehicle, handler) && vehicle.isLocalInstanceAuthoritative()) {
                    handler.context.recordVehicleState(VehicleSyncHandler.snapshotVehicle(vehicle));
                }
            }
            case MotionSyncData motionSync -> {
                vehicle.lerpMotion(PlayerEntity.toVec3(motionSync.motion()));
            }
            case LerpSyncData lerp -> EntityStateCodec.applyMinecartLerpSteps(vehicle, lerp.steps());
            // Unhandled event types return false.
            default -> {
                return false;
            }
        }
        return true;
    }

    static void handleEntityEvent(Entity vehicle, byte event) {
        // Some event ids are swallowed instead of being passed to the entity
        if (event != VehicleSyncHandler.opaqueInt7() && event != VehicleSyncHandler.opaqueInt8() && event != VehicleSyncHandler.opaqueInt9()) {
            vehicle.handleEntityEvent(event);
        }
    }

    /**
     * Returns true only if it moved the local player: false while fall resets are suspended or
     * when the local player is not a direct or indirect passenger. After positioning,
     * setOldPosAndRot makes the previous-tick position equal the new one, so the jump is not drawn
     * as movement.
     */
    static boolean syncRiderPosition(Entity vehicle, ChunkManager handler) {
        if (handler.context.fallResets.isSuspended()) {
            return false;
        }
        ClientPlayer local = handler.getLocalPlayer();
        if (!vehicle.hasIndirectPassenger(local)) {
            return false;
        }
        vehicle.positionRider(local);
        EntityStateCodec.lerpMinecartRoll(vehicle, local);
        local.setOldPosAndRot();
        return true;
    }

    /**
     * Acts only when the local player is riding and the root vehicle is locally authoritative;
     * otherwise it does nothing.
     */
    static void syncVehicleFromPacket(ChunkManager handler, VehicleMoveData vehicle) {
        ClientPlayer local = handler.getLocalPlayer();
        Entity vehicleEntity = local.getRootVehicle();
        // A player that rides nothing is its own root vehicle.
        if (vehicleEntity == local) {
            return;
        }
        if (vehicleEntity.isLocalInstanceAuthoritative()) {
            Vec3 packetPosition = PlayerEntity.toVec3(vehicle.position());
            // During interpolation the comparison uses the position read by MovementSync instead
            // of the interpolated position.
            Vec3 correctionBase = vehicleEntity.isInterpolating() ? MovementSync.readClientPosition(vehicleEntity) : vehicleEntity.position();
            // Unlike applyPacket, this compares the plain distance, not its square.
            if (packetPosition.distanceTo(correctionBase) > VehicleSyncHandler.opaqueDouble10()) {
                if (vehicleEntity.isInterpolating()) {
                    // Interpolation is cancelled first so it cannot pull the vehicle back after
                    // the snap.
                    vehicleEntity.getInterpolation().cancel();
                }
                vehicleEntity.absSnapTo(packetPosition.x, packetPosition.y, packetPosition.z, vehicle.yRot(), vehicle.xRot());
            }
            // The state is recorded whether or not a snap happened.
            handler.context.recordVehicleState(VehicleSyncHandler.snapshotVehicle(vehicleEntity));
            return;
        }
    }

    /**
     * Returns at once when the entity's current snapshot already equals the requested state, so
     * the ground flag and passengers are left untouched as well.
     */
    static void applyEntityPosition(ChunkManager handler, Entity entity, VehicleState positionRotation) {
        if (VehicleSyncHandler.snapshotVehicle(entity).equals(positionRotation)) {
            return;
        }
        boolean interpolating = entity.isInterpolating();
        // While interpolating, position and rotation are left to the interpolation, but the ground
        // flag is still evaluated.
        if (!interpolating) {
            entity.setPos(positionRotation.x(), positionRotation.y(), positionRotation.z());
            entity.setYRot(positionRotation.yRot());
            entity.setXRot(positionRotation.xRot());
        }
        // Displacement from the previous-tick position to the current one, including any position
        // just set.
        Vec3 movement = entity.position().subtract(entity.oldPosition());
        boolean onGround = false;
        // The ground flag is set only if the state claims ground and a collision is found under
        // the box.
        if (positionRotation.onGround()) {
            if (VehicleSyncHandler.hasGroundBelow(handler, entity, movement)) {
                onGround = true;
            }
        }
        entity.setOnGroundWithMovement(onGround, movement);
        // Passengers are moved only when the position was set directly here.
        if (!interpolating) {
            VehicleSyncHandler.updatePassengerPositions(entity);
        }
    }

    // Checks for blocks in a thin slab under the box, both at the previous and the current horizontal position
    private static boolean hasGroundBelow(ChunkManager handler, Entity entity, Vec3 movement) {
        AABB entityBox = entity.getBoundingBox();
        // Moves the box back by the horizontal movement, to its previous horizontal position, with
        // a vertical shift taken from opaqueDouble11.
        AABB shiftedBox = entityBox.move(-movement.x, VehicleSyncHandler.opaqueDouble11(), -movement.z);
        // Each probe is a slab from minY minus the opaqueDouble0 depth up to minY; a box with minY
        // 64 probes from 64 minus that depth to 64, and a hit in either slab counts as ground.
        return !handler.noCollision(entity, new AABB(shiftedBox.minX, shiftedBox.minY - VehicleSyncHandler.opaqueDouble0(), shiftedBox.minZ, shiftedBox.maxX, shiftedBox.minY, shiftedBox.maxZ)) || !handler.noCollision(entity, new AABB(entityBox.minX, entityBox.minY - VehicleSyncHandler.opaqueDouble0(), entityBox.minZ, entityBox.maxX, entityBox.minY, entityBox.maxZ));
    }

    /**
     * Places each passenger so its vehicle attachment point lies on the vehicle's riding position,
     * then recurses for stacked passengers; riding y 65.5 with attachment y 0.5 puts the passenger
     * at y 65.0.
     */
    private static void updatePassengerPositions(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            Vec3 ridingPos = vehicle.getPassengerRidingPosition(passenger);
            Vec3 passengerAttachmentPoint = passenger.getVehicleAttachmentPoint(vehicle);
            passenger.setPos(ridingPos.x - passengerAttachmentPoint.x, ridingPos.y - passengerAttachmentPoint.y, ridingPos.z - passengerAttachmentPoint.z);
            VehicleSyncHandler.updatePassengerPositions(passenger);
        }
    }

    /**
     * Builds a serverbound vehicle-move packet from the entity and converts it, giving the form
     * that recordVehicleState receives and applyEntityPosition compares against.
     */
    static VehicleState snapshotVehicle(Entity vehicle) {
        return MovementSync.vehicleStateOf(ServerboundMoveVehiclePacket.fromEntity(vehicle));
    }

    /**
     * On first use, calls the bootstrap handle through Linkage.constant with a lookup, a name, the
     * requested type and two numeric arguments, and caches the outcome in cell 0. Cell indices are
     * fixed per accessor and need not match the number in the name.
     */
    private static double opaqueDouble0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2059394780430456024L, 1907719824), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Rethrows the cached error on every call if linking failed; otherwise unboxes the cached
        // value.
        return (double) linked.get();
    }

    /**
     * Caches in cell 1 a handle to the static BootstrapHost.a taking a Lookup, String, Class, long
     * and int and returning Object; reflective failures are turned into LinkageErrors by
     * Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE)), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static double opaqueDouble1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -5029153059571209788L, 812423809), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double opaqueDouble5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -6722063564972457761L, 339875621), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int opaqueInt7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5266432357860091906L, 837507940), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueInt8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7355529712815852516L, -1369692778), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaqueInt9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 2299161373431983145L, 534888540), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double opaqueDouble10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 2974850496360283433L, 1192014553), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double opaqueDouble11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(VehicleSyncHandler.bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -3236240316828707558L, -668716827), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * One resolved outcome: either a value or the LinkageError that resolving it raised.
     */
    private static final class Linkage {

        /**
         * Shared by all accessors; each index belongs to exactly one accessor.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so when threads race the first stored outcome
         * wins and every caller gets that one back.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle and requires a CallSite whose target type equals args[2].
         * Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup. Passing the result
         * through an identity handle of the requested type (args[2]) makes a value that cannot
         * convert to that type fail here, wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to the matching
         * error subtype, defaulting to IncompatibleClassChangeError, with the original cause, or
         * the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveException) {
            LinkageError error;
            if (reflectiveException.getCause() instanceof LinkageError) {
                return (LinkageError) ((Object) reflectiveException.getCause());
            }
            error = new IncompatibleClassChangeError(reflectiveException.getMessage());
            if (reflectiveException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveException.getMessage());
            }
            if (reflectiveException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveException.getMessage());
            }
            if (reflectiveException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveException.getMessage());
            }
            error.initCause(reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without declaring it, because the cast to the type parameter is
         * erased at runtime.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
