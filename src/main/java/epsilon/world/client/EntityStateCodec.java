/*
 * Copies private client-side entity fields into immutable EntityState records and writes such
 * records back onto live entities. snapshotEntity chooses a record type by matching the entity's
 * class, or returns null for kinds with no extra state. restoreEntity matches on the record type,
 * writes plain fields, then calls restoreEntityReferences to re-link owners, hooked, attached and
 * followed entities through ChunkManager handles. Private fields are reached through static
 * VarHandles built during class initialization, from names and numeric values supplied by the
 * resolver methods at the end, which LinkageCell caches. Minecart snapshots reuse the previous
 * record and its lists when nothing changed, and report the steps they copy or compare to the
 * chunk manager's ClientCallback.
 */
package epsilon.world.client;

import ac.epsilon.BoatState;
import ac.epsilon.BootstrapHost;
import ac.epsilon.BoundingBoxData;
import ac.epsilon.BoltState;
import ac.epsilon.CamelState;
import ac.epsilon.ClientCallback;
import ac.epsilon.DragonPartState;
import ac.epsilon.DragonSample;
import ac.epsilon.DragonState;
import ac.epsilon.EntityPosition;
import ac.epsilon.EntityState;
import ac.epsilon.FallingBlockState;
import ac.epsilon.FireworkState;
import ac.epsilon.HookState;
import ac.epsilon.HookStatus;
import ac.epsilon.HorseState;
import ac.epsilon.HurtingProjectileState;
import ac.epsilon.LerpStepData;
import ac.epsilon.ListUtils;
import ac.epsilon.MinecartState;
import ac.epsilon.NautilusState;
import ac.epsilon.OrbState;
import ac.epsilon.ProjectileState;
import ac.epsilon.ShulkerState;
import ac.epsilon.SteeringState;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ItemBasedSteering;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.entity.vehicle.minecart.NewMinecartBehavior;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the unchecked suppression covers the generic casts in the minecart
 * code and in LinkageCell.pass.
 */
@SuppressWarnings("unchecked")
final class EntityStateCodec {
    /**
     * Private and empty so the class cannot be instantiated; every entry point is static.
     */
    private EntityStateCodec() {
    }

    /**
     * Reads the Shulker's float peek value straight from its private field through the peekAmount
     * VarHandle, with no copy or conversion beyond the cast from the VarHandle's result.
     */
    static float getPeekAmount(Shulker shulker) {
        return (float) peekAmount.get(shulker);
    }

    /**
     * Same as getPeekAmount but for the openAmount field; both readers let package code inspect
     * the shulker without taking a full ShulkerState snapshot.
     */
    static float getOpenAmount(Shulker shulker) {
        return (float) openAmount.get(shulker);
    }

    /**
     * Pattern order matters: subclasses must be matched before their supertypes, so Camel precedes
     * AbstractHorse and the three specific projectile kinds precede Projectile, otherwise they
     * would fall into the generic case and lose their extra fields. The existing argument is read
     * only by the minecart branch, which uses it to reuse unchanged lists. Entities matching no
     * case yield null, which restoreEntity treats as nothing to write.
     */
    static EntityState snapshotEntity(Entity entity, EntityState existing, ChunkManager chunks) {
        return switch (entity) {
            case Shulker shulker -> {
                // A shulker with no attach position stores null rather than a packed long, and
                // restoreEntity turns that null back into a null BlockPos.
                BlockPos pos = (BlockPos) attachPosition.get(shulker);
                yield new ShulkerState((float) peekAmount.get(shulker), (float) openAmount.get(shulker), pos == null ? null : pos.asLong(), (int) attachedFace.get(shulker));
            }
            case EnderDragon dragon -> snapshotDragon(dragon);
            // Block.getId is given the falling block's BlockState, and restoreEntity reverses it
            // with Block.stateById, so the stored int identifies a block state and not just a
            // block.
            case FallingBlockEntity falling -> new FallingBlockState(Block.getId(falling.getBlockState()), falling.time);
            // Fireballs and similar projectiles wrap the common ProjectileState and add their
            // accelerationPower, which restoreEntity writes back through the public field.
            case AbstractHurtingProjectile fireball -> new HurtingProjectileState(snapshotProjectile(fireball, chunks), fireball.accelerationPower);
            case FireworkRocketEntity firework -> {
                Entity attached = (Entity) attachedEntity.get(firework);
                // The attached entity is stored as a ChunkManager handle rather than the object,
                // so it can be resolved again later by restoreEntityReferences.
                yield new FireworkState(snapshotProjectile(firework, chunks), attached == null ? null : chunks.handleOf(attached));
            }
            case FishingHook hook -> {
                Entity hooked = (Entity) hookedEntity.get(hook);
                // The FishingHook's private state enum is converted by name into HookStatus;
                // HookStatus.valueOf throws IllegalArgumentException if the live constant's name
                // is missing from HookStatus. The seed is read from the hook's random through
                // getHookSeed, which requires that random to be a LegacyRandomSource.
                yield new HookState(snapshotProjectile(hook, chunks), hooked == null ? null : chunks.handleOf(hooked), HookStatus.valueOf(((Enum<?>) hookState.get(hook)).name()), (int) timeUntilLured.get(hook), (int) timeUntilHooked.get(hook), (boolean) openWater.get(hook), getHookSeed(hook).get());
            }
            // Catches every remaining Projectile subclass, which therefore gets only the shared
            // owner and shot flags.
            case Projectile projectile -> snapshotProjectile(projectile, chunks);
            case AbstractBoat boat -> snapshotBoat(boat);
            // Minecarts get the previous state so snapshotMinecart can return it unchanged or
            // reuse its step lists; this call can also modify the minecart's behavior, see
            // snapshotMinecart.
            case AbstractMinecart minecart -> snapshotMinecart(minecart, existing, chunks);
            // CamelState nests the full horse snapshot, so camel restore writes both the horse
            // fields and dashCooldown.
            case Camel camel -> new CamelState(snapshotHorse(camel), (int) dashCooldown.get(camel));
            // Builds the same record as snapshotHorse inline; the two must stay in sync if
            // HorseState gains fields.
            case AbstractHorse horse -> new HorseState((float) jumpPower.get(horse), (boolean) wasJumping.get(horse), (int) temper.get(horse), (float) rearCounter.get(horse), (float) eatProgress.get(horse));
            case AbstractNautilus nautilus -> new NautilusState((float) nautilusSpeed.get(nautilus), (int) nautilusCounter.get(nautilus));
            // Pigs and striders share SteeringState: the record holds the boost flag and timer of
            // their ItemBasedSteering object, not fields of the entity itself.
            case Pig pig -> {
                ItemBasedSteering steering = (ItemBasedSteering) pigSteering.get(pig);
                yield new SteeringState((boolean) boosting.get(steering), (int) boostTime.get(steering));
            }
            case Strider strider -> {
                ItemBasedSteering steering = (ItemBasedSteering) striderSteering.get(strider);
                yield new SteeringState((boolean) boosting.get(steering), (int) boostTime.get(steering));
            }
            case ExperienceOrb orb -> {
                Entity following = (Entity) followingPlayer.get(orb);
                // Like the other entity links, the followed player is kept as a handle, and
                // restoreEntityReferences accepts it back only if it resolves to a Player.
                yield new OrbState((int) experienceCount.get(orb), following == null ? null : chunks.handleOf(following));
            }
            // The bolt's public seed field is copied directly; lifeTicks and flashes come through
            // VarHandles.
            case LightningBolt bolt -> new BoltState((int) lifeTicks.get(bolt), bolt.seed, (int) flashes.get(bolt));
            // Covers every entity kind without private state worth keeping; returning null here
            // means restoreEntity does nothing for them.
            default -> null;
        };
    }

    /**
     * Preconditions: state must have been produced by snapshotEntity for an entity of the same
     * kind, because each branch casts entity to the matching class and a mismatch throws
     * ClassCastException. The switch has no default, so it must name every EntityState case for
     * the code to compile. Entity references are left for the final call so that plain fields are
     * written first.
     */
    static void restoreEntity(Entity entity, EntityState state, ChunkManager chunks) {
        switch (state) {
            // A null state restores nothing, and restoreEntityReferences is still called but also
            // does nothing for null.
            case null -> {
            }
            case ShulkerState shulker -> {
                peekAmount.set(entity, shulker.peekAmount());
                openAmount.set(entity, shulker.openAmount());
                // Unpacks the stored long with BlockPos.of; a null long from a shulker without an
                // attach position stays null.
                attachPosition.set(entity, shulker.attachPosition() == null ? null : BlockPos.of(shulker.attachPosition()));
                attachedFace.set(entity, shulker.attachedFace());
            }
            case DragonState dragon -> restoreDragon((EnderDragon) entity, dragon);
            case FallingBlockState falling -> {
                // The falling block's state is written through a VarHandle, while the public time
                // field is assigned directly.
                fallingState.set(entity, Block.stateById(falling.blockStateId()));
                ((FallingBlockEntity) entity).time = falling.time();
            }
            // Projectile owner links are not set here; restoreEntityReferences writes
            // ownerReference and owner after the flags.
            case ProjectileState projectile -> {
                Projectile handle = (Projectile) entity;
                leftOwner.set(handle, projectile.leftOwner());
                hasBeenShot.set(handle, projectile.hasBeenShot());
                shotFromCrossbow.set(handle, projectile.shotFromCrossbow());
            }
            // Repeats the three shared projectile flags from the nested record, then writes the
            // acceleration value through the public field.
            case HurtingProjectileState fireball -> {
                Projectile handle = (Projectile) entity;
                ProjectileState projectile = fireball.projectile();
                leftOwner.set(handle, projectile.leftOwner());
                hasBeenShot.set(handle, projectile.hasBeenShot());
                shotFromCrossbow.set(handle, projectile.shotFromCrossbow());
                ((AbstractHurtingProjectile) entity).accelerationPower = fireball.accelerationPower();
            }
            // The firework's attached entity is not set here; restoreEntityReferences resolves it
            // and keeps it only if it is a LivingEntity.
            case FireworkState firework -> {
                Projectile handle = (Projectile) entity;
                ProjectileState projectile = firework.projectile();
                leftOwner.set(handle, projectile.leftOwner());
                hasBeenShot.set(handle, projectile.hasBeenShot());
                shotFromCrossbow.set(handle, projectile.shotFromCrossbow());
            }
            case BoatState boat -> restoreBoat((AbstractBoat) entity, boat);
            // Passes the ChunkManager's callback so restoreMinecart can report how many lerp steps
            // it rebuilt; the callback may be null.
            case MinecartState minecart -> restoreMinecart((AbstractMinecart) entity, minecart, chunks.getCallback());
            // Writes the five horse fields captured by snapshotHorse; these handles are declared
            // on AbstractHorse, so they also apply to camels.
            case HorseState horse -> {
                AbstractHorse handle = (AbstractHorse) entity;
                jumpPower.set(handle, horse.jumpPower());
                wasJumping.set(handle, horse.wasJumping());
                temper.set(handle, horse.temper());
                rearCounter.set(handle, horse.rearCounter());
                eatProgress.set(handle, horse.eatProgress());
            }
            case CamelState camel -> {
                AbstractHorse handle = (AbstractHorse) entity;
                HorseState data = camel.horse();
                jumpPower.set(handle, data.jumpPower());
                wasJumping.set(handle, data.wasJumping());
                temper.set(handle, data.temper());
                rearCounter.set(handle, data.rearCounter());
                eatProgress.set(handle, data.eatProgress());
                // The camel-specific cooldown is written after the shared horse fields from the
                // nested HorseState.
                dashCooldown.set(entity, camel.dashCooldown());
            }
            case NautilusState nautilus -> {
                nautilusSpeed.set(entity, nautilus.speed());
                nautilusCounter.set(entity, nautilus.counter());
            }
            case SteeringState steering -> {
                // Chooses the steering object by entity class; any entity that is not a Pig is
                // cast to Strider, so a SteeringState applied to a third kind throws
                // ClassCastException.
                ItemBasedSteering handle = entity instanceof Pig ? (ItemBasedSteering) pigSteering.get((Pig) entity) : (ItemBasedSteering) striderSteering.get((Strider) entity);
                boosting.set(handle, steering.boosting());
                boostTime.set(handle, steering.boostTime());
            }
            case HookState hook -> {
                FishingHook handle = (FishingHook) entity;
                ProjectileState projectile = hook.projectile();
                leftOwner.set(handle, projectile.leftOwner());
                hasBeenShot.set(handle, projectile.hasBeenShot());
                shotFromCrossbow.set(handle, projectile.shotFromCrossbow());
                // hookStateMap translates the stored HookStatus back into the FishingHook's own
                // enum constant of the same name, built once in the static block below.
                hookState.set(handle, hookStateMap.get(hook.status()));
                timeUntilLured.set(handle, hook.timeUntilLured());
                timeUntilHooked.set(handle, hook.timeUntilHooked());
                openWater.set(handle, hook.openWater());
                // Sets the seed inside the AtomicLong held by the hook's LegacyRandomSource, so
                // later random draws by the hook continue from the restored seed.
                getHookSeed(handle).set(hook.seed());
            }
            // Only the experience count is plain data; the followed player is a reference and is
            // restored by restoreEntityReferences.
            case OrbState orb -> experienceCount.set(entity, orb.experienceCount());
            case BoltState bolt -> {
                LightningBolt handle = (LightningBolt) entity;
                lifeTicks.set(handle, bolt.lifeTicks());
                handle.seed = bolt.seed();
                flashes.set(handle, bolt.flashes());
            }
        }
        // Runs after the scalar writes so links are always applied last; it can also be called by
        // itself to re-link an entity that was already restored.
        restoreEntityReferences(entity, state, chunks);
    }

    /**
     * Resolves the handles kept in a snapshot back into entities through chunks.entityOf and
     * writes them into the entity. Record kinds with no links have empty cases, because the switch
     * must name every EntityState case. A null handle writes null, which clears any existing link.
     */
    static void restoreEntityReferences(Entity entity, EntityState state, ChunkManager chunks) {
        switch (state) {
            case null -> {
            }
            case ShulkerState shulker -> {
            }
            case DragonState dragon -> {
            }
            case FallingBlockState falling -> {
            }
            case BoatState boat -> {
            }
            case MinecartState minecart -> {
            }
            case HorseState horse -> {
            }
            case CamelState camel -> {
            }
            case NautilusState nautilus -> {
            }
            case SteeringState steering -> {
            }
            case HookState hook -> {
                FishingHook handle = (FishingHook) entity;
                ProjectileState projectile = hook.projectile();
                // The owner is written in two forms: an EntityReference rebuilt from the stored
                // UUID, and the owner entity itself resolved from its handle.
                ownerReference.set(handle, projectile.ownerUuid() == null ? null : EntityReference.of(projectile.ownerUuid()));
                owner.set(handle, projectile.owner() == null ? null : chunks.entityOf(projectile.owner()));
                // The hooked entity is resolved from its handle; a null handle clears it.
                hookedEntity.set(handle, hook.hookedEntity() == null ? null : chunks.entityOf(hook.hookedEntity()));
            }
            case HurtingProjectileState fireball -> {
                Projectile handle = (Projectile) entity;
                ProjectileState projectile = fireball.projectile();
                ownerReference.set(handle, projectile.ownerUuid() == null ? null : EntityReference.of(projectile.ownerUuid()));
                owner.set(handle, projectile.owner() == null ? null : chunks.entityOf(projectile.owner()));
            }
            case FireworkState firework -> {
                Projectile handle = (Projectile) entity;
                ProjectileState projectile = firework.projectile();
                ownerReference.set(handle, projectile.ownerUuid() == null ? null : EntityReference.of(projectile.ownerUuid()));
                owner.set(handle, projectile.owner() == null ? null : chunks.entityOf(projectile.owner()));
                // Stores the attached entity only if its handle resolves to a LivingEntity,
                // matching the handle's declared field type; a null handle or any other entity
                // clears the field.
                attachedEntity.set(entity, firework.attachedEntity() == null || !(chunks.entityOf(firework.attachedEntity()) instanceof LivingEntity living) ? null : living);
            }
            // Restores the followed player only if the handle resolves to a Player; otherwise the
            // orb ends up following nobody.
            case OrbState orb -> followingPlayer.set(entity, orb.followingPlayer() == null || !(chunks.entityOf(orb.followingPlayer()) instanceof Player player) ? null : player);
            // Handles plain projectiles; the specific projectile kinds above have their own cases
            // and records, so this case does not cover them.
            case ProjectileState projectile -> {
                Projectile handle = (Projectile) entity;
                ownerReference.set(handle, projectile.ownerUuid() == null ? null : EntityReference.of(projectile.ownerUuid()));
                owner.set(handle, projectile.owner() == null ? null : chunks.entityOf(projectile.owner()));
            }
            case BoltState bolt -> {
            }
        }
    }

    /**
     * VarHandles are built in textual order during class initialization; if a resolver throws a
     * LinkageError, it propagates out of the initializer and the class cannot be initialized, so
     * later uses fail as well.
     */
    private static final VarHandle peekAmount = FieldHandles.findVarHandle(Shulker.class, peekAmountName(), float.class);
    private static final VarHandle openAmount = FieldHandles.findVarHandle(Shulker.class, openAmountName(), float.class);
    private static final VarHandle attachPosition = FieldHandles.findVarHandle(Shulker.class, attachPositionName(), BlockPos.class);
    private static final VarHandle attachedFace = FieldHandles.findVarHandle(Shulker.class, attachedFaceName(), int.class);

    /**
     * Boat statuses are stored by enum name, with null kept as null, so the record holds no
     * reference to AbstractBoat.Status constants.
     */
    private static BoatState snapshotBoat(AbstractBoat boat) {
        AbstractBoat.Status oldStatus = (AbstractBoat.Status) EntityStateCodec.oldStatus.get(boat);
        AbstractBoat.Status status = (AbstractBoat.Status) EntityStateCodec.status.get(boat);
        return new BoatState(oldStatus == null ? null : oldStatus.name(), status == null ? null : status.name(), (float) bubbleAngle.get(boat), (float) bubbleMultiplier.get(boat), (boolean) inputLeft.get(boat), (boolean) inputRight.get(boat), (boolean) inputUp.get(boat), (boolean) inputDown.get(boat), (double) lastVelocityX.get(boat), (float) lastYRotSpeed.get(boat), (double) lastVelocityZ.get(boat));
    }

    /**
     * Status names go back through AbstractBoat.Status.valueOf, which throws
     * IllegalArgumentException for a name the enum lacks; null stays null.
     */
    private static void restoreBoat(AbstractBoat boat, BoatState state) {
        oldStatus.set(boat, state.oldStatus() == null ? null : AbstractBoat.Status.valueOf(state.oldStatus()));
        EntityStateCodec.status.set(boat, state.status() == null ? null : AbstractBoat.Status.valueOf(state.status()));
        bubbleAngle.set(boat, state.bubbleAngle());
        bubbleMultiplier.set(boat, state.bubbleMultiplier());
        // The four input flags are written through the boat's public setInput, though snapshotBoat
        // reads them through the input VarHandles.
        boat.setInput(state.inputLeft(), state.inputRight(), state.inputUp(), state.inputDown());
        lastVelocityX.set(boat, state.lastVelocityX());
        lastYRotSpeed.set(boat, state.lastYRotSpeed());
        lastVelocityZ.set(boat, state.lastVelocityZ());
    }

    /**
     * Handles for AbstractBoat's private status, bubble, input and last-velocity fields, read by
     * snapshotBoat and written by restoreBoat.
     */
    private static final VarHandle oldStatus = FieldHandles.findVarHandle(AbstractBoat.class, oldStatusName(), AbstractBoat.Status.class);
    private static final VarHandle status = FieldHandles.findVarHandle(AbstractBoat.class, statusName(), AbstractBoat.Status.class);
    private static final VarHandle bubbleAngle = FieldHandles.findVarHandle(AbstractBoat.class, bubbleAngleName(), float.class);
    private static final VarHandle bubbleMultiplier = FieldHandles.findVarHandle(AbstractBoat.class, bubbleMultiplierName(), float.class);
    private static final VarHandle inputLeft = FieldHandles.findVarHandle(AbstractBoat.class, inputLeftName(), boolean.class);
    private static final VarHandle inputRight = FieldHandles.findVarHandle(AbstractBoat.class, inputRightName(), boolean.class);
    private static final VarHandle inputUp = FieldHandles.findVarHandle(AbstractBoat.class, inputUpName(), boolean.class);
    private static final VarHandle inputDown = FieldHandles.findVarHandle(AbstractBoat.class, inputDownName(), boolean.class);
    private static final VarHandle lastVelocityX = FieldHandles.findVarHandle(AbstractBoat.class, lastVelocityXName(), double.class);
    private static final VarHandle lastYRotSpeed = FieldHandles.findVarHandle(AbstractBoat.class, lastYRotSpeedName(), float.class);
    private static final VarHandle lastVelocityZ = FieldHandles.findVarHandle(AbstractBoat.class, lastVelocityZName(), double.class);

    /**
     * Returns true for any entity that is not a minecart. For a minecart it returns true when
     * having a NewMinecartBehavior agrees with what AbstractMinecart.useExperimentalMovement
     * reports for chunks, and false when the two disagree.
     */
    static boolean usesExperimentalMinecart(Entity entity, ChunkManager chunks) {
        return !(entity instanceof AbstractMinecart minecart) || (minecart.getBehavior() instanceof NewMinecartBehavior) == AbstractMinecart.useExperimentalMovement(chunks);
    }

    /**
     * Appends each given step, converted to a MinecartStep, to the end of the behavior's lerpSteps
     * queue without clearing it. It does nothing for non-minecarts or minecarts without
     * NewMinecartBehavior.
     */
    static void applyMinecartLerpSteps(Entity entity, List<LerpStepData> steps) {
        if (!(entity instanceof AbstractMinecart minecart) || !(minecart.getBehavior() instanceof NewMinecartBehavior behavior)) {
            return;
        }
        for (LerpStepData data : steps) {
            behavior.lerpSteps.add(new NewMinecartBehavior.MinecartStep(PlayerEntity.toVec3(data.position()), PlayerEntity.toVec3(data.movement()), data.yRot(), data.xRot(), data.weight()));
        }
    }

    /**
     * Acts only for a Minecart in a level using experimental movement, when controller is a
     * ClientPlayer riding it; in every other case it returns without touching the entity.
     */
    static void lerpMinecartRoll(Entity entity, Entity controller) {
        if (!(controller instanceof ClientPlayer) || !(entity instanceof Minecart minecart) || !minecart.hasPassenger(controller) || !AbstractMinecart.useExperimentalMovement(minecart.level())) {
            return;
        }
        float yaw = (float) yawRotation.get(minecart);
        float pitch = (float) pitchRotation.get(minecart);
        // Mth.rotLerp moves yawRotation toward pitchRotation by rollLerpFactor along the shorter
        // way around the circle: with delta 0.5, yaw 10 and pitch 350, the result is 10 + 0.5 *
        // wrapDegrees(340) = 10 + 0.5 * -20 = 0.
        yawRotation.set(minecart, (float) Mth.rotLerp(rollLerpFactor(), yaw, pitch));
    }

    /**
     * Returns null for minecarts without NewMinecartBehavior, so they carry no state. In batched
     * mode with a previous state it only adds newly queued steps. Otherwise it rebuilds the whole
     * state, and may first reset the live behavior. It returns the previous instance itself when
     * every part is unchanged, so callers get an identical object for an unchanged minecart.
     */
    private static MinecartState snapshotMinecart(AbstractMinecart minecart, EntityState existing, ChunkManager chunks) {
        if (!(minecart.getBehavior() instanceof NewMinecartBehavior behavior)) {
            return null;
        }
        MinecartState previous = existing instanceof MinecartState state ? state : null;
        // The callback may be null; every addWork call below is guarded for that case.
        ClientCallback maliciousCallback = chunks.getCallback();
        // Only the Minecart subclass has the pitch and yaw fields; other AbstractMinecart kinds
        // use the defaultPitch and defaultYaw values.
        float pitch = minecart instanceof Minecart handle ? (float) pitchRotation.get(handle) : defaultPitch();
        float yaw = minecart instanceof Minecart handle ? (float) yawRotation.get(handle) : defaultYaw();
        // In batched mode the live queue is taken to hold the previously recorded steps followed
        // by steps added since then, so only the tail needs converting.
        if (chunks.batched && previous != null) {
            // For example, a previous record with 3 steps and a live queue of 5 gives stepCount 2.
            int stepCount = behavior.lerpSteps.size() - previous.lerpSteps().size();
            if (stepCount < 0) {
                // A live queue shorter than the recorded one breaks the batched assumption that
                // steps are only appended, so the snapshot is abandoned with an exception.
                throw new IllegalStateException(stepMismatchMessage());
            }
            if (stepCount == 0 && Comparisons.equalsFloat(pitch, previous.pitch()) && Comparisons.equalsFloat(yaw, previous.yaw())) {
                // No new steps and unchanged angles: the old record is returned as is.
                return previous;
            }
            List<LerpStepData> receivedSteps;
            if (stepCount == 0) {
                // With no new steps but changed angles, the old step list is reused and only pitch
                // and yaw change.
                receivedSteps = previous.lerpSteps();
            } else {
                if (maliciousCallback != null) {
                    // Reports work based on the old list and the added count, as computed by
                    // ListUtils.combinedSize.
                    maliciousCallback.addWork(ListUtils.combinedSize(previous.lerpSteps(), stepCount));
                }
                LerpStepData[] added = new LerpStepData[stepCount];
                // Requires lerpSteps to be a LinkedList, otherwise the cast throws
                // ClassCastException. The descending iterator walks from the newest step, so the
                // array fills from the end: with stepCount 2 it yields step 5 into added[1] and
                // step 4 into added[0], and the concatenation keeps the order 1 to 5.
                Iterator<NewMinecartBehavior.MinecartStep> iterator = ((LinkedList<NewMinecartBehavior.MinecartStep>) behavior.lerpSteps).descendingIterator();
                for (int i = stepCount - 1; i >= 0; i--) {
                    NewMinecartBehavior.MinecartStep step = iterator.next();
                    added[i] = new LerpStepData(PlayerEntity.toPosition(step.position()), PlayerEntity.toPosition(step.movement()), step.yRot(), step.xRot(), step.weight());
                }
                receivedSteps = ListUtils.concat(previous.lerpSteps(), Arrays.asList(added));
            }
            // Only the received steps and angles are refreshed in batched mode; step count,
            // current steps, weight and old lerp are carried over from previous.
            return new MinecartState(previous.stepCount(), receivedSteps, previous.currentLerpSteps(), previous.totalWeight(), previous.oldLerp(), pitch, yaw);
        }
        // Full path. The live step counter is read first because a value of 0 or 1 makes the code
        // below reset the behavior.
        int serverStepCount = (int) stepCount.get(behavior);
        // Any counter of 1 or less, including a negative one, is treated as no interpolation in
        // progress: the live counter becomes 0, current steps are cleared, the weight and old lerp
        // are reset, and the lerp cache is nulled. Note that this snapshot changes the entity.
        if (serverStepCount <= 1) {
            if (serverStepCount != 0) {
                // Writes the counter only when it is not already 0.
                stepCount.set(behavior, 0);
            }
            behavior.currentLerpSteps.clear();
            behavior.currentLerpStepsTotalWeight = defaultLerpWeight();
            behavior.oldLerp = NewMinecartBehavior.MinecartStep.ZERO;
            lerpCacheHandle.set(behavior, null);
            serverStepCount = 0;
        }
        // mergeLerpSteps returns previous.lerpSteps() itself when the steps match, which lets the
        // identity checks below detect that nothing changed.
        List<LerpStepData> receivedSteps = mergeLerpSteps(behavior.lerpSteps, previous == null ? List.of() : previous.lerpSteps(), maliciousCallback);
        // Current steps are compared with the previous current list, or with the previous received
        // list when that is empty, so steps that moved from the received queue to the current
        // queue can still reuse a list.
        List<LerpStepData> cachedSteps = previous == null ? List.of() : (previous.currentLerpSteps().isEmpty() ? previous.lerpSteps() : previous.currentLerpSteps());
        List<LerpStepData> currentSteps = mergeLerpSteps(behavior.currentLerpSteps, cachedSteps, maliciousCallback);
        // A minecart at rest with nothing queued gets a fresh canonical state using restingPitch,
        // not the live pitch, although the test above already requires the two to be equal.
        if (serverStepCount == 0 && receivedSteps.isEmpty() && currentSteps.isEmpty() && Comparisons.equalsFloat(pitch, restingPitch()) && Comparisons.equalsFloat(yaw, defaultYaw())) {
            return new MinecartState(0, List.of(), List.of(), defaultLerpWeight(), MinecartState.ZERO_STEP, restingPitch(), defaultYaw());
        }
        // The old lerp step is converted only when interpolation is active; otherwise
        // MinecartState.ZERO_STEP is used, matching the reset above.
        LerpStepData oldLerp = serverStepCount == 0 ? MinecartState.ZERO_STEP : new LerpStepData(PlayerEntity.toPosition(behavior.oldLerp.position()), PlayerEntity.toPosition(behavior.oldLerp.movement()), behavior.oldLerp.yRot(), behavior.oldLerp.xRot(), behavior.oldLerp.weight());
        double currentWeight = serverStepCount == 0 ? defaultLerpWeight() : behavior.currentLerpStepsTotalWeight;
        // Lists are compared with ==, which works because mergeLerpSteps hands back the previous
        // list object when contents match; numbers go through the Comparisons helpers and oldLerp
        // through equals. Any difference produces a new record.
        return previous != null && serverStepCount == previous.stepCount() && receivedSteps == previous.lerpSteps() && currentSteps == previous.currentLerpSteps() && Comparisons.equalsDouble(currentWeight, previous.totalWeight()) && oldLerp.equals(previous.oldLerp()) && Comparisons.equalsFloat(pitch, previous.pitch()) && Comparisons.equalsFloat(yaw, previous.yaw()) ? previous : new MinecartState(serverStepCount, receivedSteps, currentSteps, currentWeight, oldLerp, pitch, yaw);
    }

    /**
     * Angles are restored for any Minecart, even one whose behavior is not NewMinecartBehavior;
     * the step state is restored only for NewMinecartBehavior.
     */
    private static void restoreMinecart(AbstractMinecart minecart, MinecartState state, ClientCallback maliciousCallback) {
        if (minecart instanceof Minecart handle) {
            pitchRotation.set(handle, state.pitch());
            yawRotation.set(handle, state.yaw());
        }
        if (!(minecart.getBehavior() instanceof NewMinecartBehavior behavior)) {
            return;
        }
        // Both queues are cleared and refilled in stored order, so the entity's queued steps end
        // up equal to the record's rather than merged with them.
        stepCount.set(behavior, state.stepCount());
        behavior.lerpSteps.clear();
        for (LerpStepData data : state.lerpSteps()) {
            behavior.lerpSteps.add(new NewMinecartBehavior.MinecartStep(PlayerEntity.toVec3(data.position()), PlayerEntity.toVec3(data.movement()), data.yRot(), data.xRot(), data.weight()));
        }
        behavior.currentLerpSteps.clear();
        for (LerpStepData data : state.currentLerpSteps()) {
            behavior.currentLerpSteps.add(new NewMinecartBehavior.MinecartStep(PlayerEntity.toVec3(data.position()), PlayerEntity.toVec3(data.movement()), data.yRot(), data.xRot(), data.weight()));
        }
        if (maliciousCallback != null) {
            // Reports the number of rebuilt steps, received plus current, to the callback when one
            // is present.
            maliciousCallback.addWork(state.lerpSteps().size() + state.currentLerpSteps().size());
        }
        behavior.currentLerpStepsTotalWeight = state.totalWeight();
        LerpStepData oldLerp = state.oldLerp();
        behavior.oldLerp = new NewMinecartBehavior.MinecartStep(PlayerEntity.toVec3(oldLerp.position()), PlayerEntity.toVec3(oldLerp.movement()), oldLerp.yRot(), oldLerp.xRot(), oldLerp.weight());
        // The lerp cache is set to null here, as in the reset branch of snapshotMinecart, so
        // nothing computed from the replaced steps is left in the behavior.
        lerpCacheHandle.set(behavior, null);
    }

    // Reuses the previous list when every step still matches, otherwise copies the live steps.
    private static List<LerpStepData> mergeLerpSteps(List<NewMinecartBehavior.MinecartStep> serverSteps, List<LerpStepData> previousSteps, ClientCallback maliciousCallback) {
        // An empty live queue always maps to the shared empty list, whatever previousSteps holds.
        if (serverSteps.isEmpty()) {
            return List.of();
        }
        int receivedSteps = serverSteps.size();
        int prefixComparisons = 0;
        // Steps are compared only when the lengths are equal; different lengths go straight to
        // copying, with no comparison work counted.
        if (previousSteps.size() == receivedSteps) {
            int prefixLength = commonPrefixLength(serverSteps, previousSteps);
            // Counts the mismatching comparison too, capped at the list size: with 4 steps and a
            // prefix of 2, 3 comparisons are counted, and the later copy adds 4, so addWork
            // receives 7; a full match of 4 counts min(5, 4) = 4.
            prefixComparisons = Math.min(prefixLength + 1, receivedSteps);
            if (prefixLength == receivedSteps) {
                if (maliciousCallback != null) {
                    maliciousCallback.addWork(prefixComparisons);
                }
                return previousSteps;
            }
        }
        LerpStepData[] mergedSteps = new LerpStepData[receivedSteps];
        int i = 0;
        for (NewMinecartBehavior.MinecartStep step : serverSteps) {
            mergedSteps[i++] = new LerpStepData(PlayerEntity.toPosition(step.position()), PlayerEntity.toPosition(step.movement()), step.yRot(), step.xRot(), step.weight());
        }
        if (maliciousCallback != null) {
            maliciousCallback.addWork(prefixComparisons + receivedSteps);
        }
        // List.of gives an immutable list, so no caller can change a stored MinecartState list.
        return List.of(mergedSteps);
    }

    /**
     * Counts the leading steps whose position, movement, yRot, xRot and weight all match. It stops
     * at the first mismatch, so a difference at index 0 returns 0.
     */
    private static int commonPrefixLength(List<NewMinecartBehavior.MinecartStep> serverSteps, List<LerpStepData> previousSteps) {
        int prefixLength = 0;
        for (NewMinecartBehavior.MinecartStep serverStep : serverSteps) {
            // Indexes previousSteps by position in serverSteps, so previousSteps must be at least
            // as long; mergeLerpSteps ensures this by comparing only equal-sized lists.
            LerpStepData previous = previousSteps.get(prefixLength);
            if (!Comparisons.matchesPosition(serverStep.position(), previous.position()) || !Comparisons.matchesPosition(serverStep.movement(), previous.movement()) || !Comparisons.equalsFloat(serverStep.yRot(), previous.yRot()) || !Comparisons.equalsFloat(serverStep.xRot(), previous.xRot()) || !Comparisons.equalsFloat(serverStep.weight(), previous.weight())) {
                return prefixLength;
            }
            ++prefixLength;
        }
        return prefixLength;
    }

    /**
     * Minecart angle fields and NewMinecartBehavior's step counter and lerp cache, used by the
     * snapshot, restore and roll code above.
     */
    private static final VarHandle pitchRotation = FieldHandles.findVarHandle(Minecart.class, pitchRotationName(), float.class);
    private static final VarHandle yawRotation = FieldHandles.findVarHandle(Minecart.class, yawRotationName(), float.class);
    private static final VarHandle stepCount = FieldHandles.findVarHandle(NewMinecartBehavior.class, stepCountName(), int.class);
    /**
     * The cache field's declared type is a nested class of NewMinecartBehavior found by name,
     * because the VarHandle lookup needs the exact field type.
     */
    private static final VarHandle lerpCacheHandle = FieldHandles.findVarHandle(NewMinecartBehavior.class, lerpCacheHandleName(), FieldHandles.findNestedClass(NewMinecartBehavior.class, lerpCacheTypeName()));
    private static final VarHandle jumpPower = FieldHandles.findVarHandle(AbstractHorse.class, jumpPowerName(), float.class);
    private static final VarHandle wasJumping = FieldHandles.findVarHandle(AbstractHorse.class, wasJumpingName(), boolean.class);
    private static final VarHandle temper = FieldHandles.findVarHandle(AbstractHorse.class, temperName(), int.class);
    private static final VarHandle rearCounter = FieldHandles.findVarHandle(AbstractHorse.class, rearCounterName(), float.class);
    private static final VarHandle eatProgress = FieldHandles.findVarHandle(AbstractHorse.class, eatProgressName(), float.class);
    private static final VarHandle dashCooldown = FieldHandles.findVarHandle(Camel.class, dashCooldownName(), int.class);
    private static final VarHandle nautilusSpeed = FieldHandles.findVarHandle(AbstractNautilus.class, nautilusSpeedName(), float.class);
    private static final VarHandle nautilusCounter = FieldHandles.findVarHandle(AbstractNautilus.class, nautilusCounterName(), int.class);
    private static final VarHandle pigSteering = FieldHandles.findVarHandle(Pig.class, pigSteeringName(), ItemBasedSteering.class);
    private static final VarHandle striderSteering = FieldHandles.findVarHandle(Strider.class, striderSteeringName(), ItemBasedSteering.class);
    private static final VarHandle boosting = FieldHandles.findVarHandle(ItemBasedSteering.class, boostingName(), boolean.class);
    private static final VarHandle boostTime = FieldHandles.findVarHandle(ItemBasedSteering.class, boostTimeName(), int.class);
    private static final VarHandle hookedEntity = FieldHandles.findVarHandle(FishingHook.class, hookedEntityName(), Entity.class);
    /**
     * Must be initialized before hookState and the static block below, both of which use it;
     * static initializers run in textual order.
     */
    private static final Class<?> hookStateClass = FieldHandles.findNestedClass(FishingHook.class, hookStateClassName());
    private static final VarHandle hookState = FieldHandles.findVarHandle(FishingHook.class, hookStateName(), hookStateClass);
    /**
     * Maps each HookStatus to the FishingHook enum constant of the same name; EnumMap keeps one
     * entry per HookStatus value.
     */
    private static final Map<HookStatus, Object> hookStateMap = new EnumMap<>(HookStatus.class);

    static {
        // Fills the map for every HookStatus value, so restoreEntity can translate any stored
        // status without a name lookup at restore time.
        for (HookStatus status : HookStatus.values()) {
            hookStateMap.put(status, FieldHandles.enumConstant(hookStateClass, status.name()));
        }
    }

    private static final VarHandle timeUntilLured = FieldHandles.findVarHandle(FishingHook.class, timeUntilLuredName(), int.class);
    private static final VarHandle timeUntilHooked = FieldHandles.findVarHandle(FishingHook.class, timeUntilHookedName(), int.class);
    private static final VarHandle openWater = FieldHandles.findVarHandle(FishingHook.class, openWaterName(), boolean.class);
    /**
     * The hook's random source and the AtomicLong seed inside LegacyRandomSource, reached in two
     * steps by getHookSeed.
     */
    private static final VarHandle hookRandom = FieldHandles.findVarHandle(FishingHook.class, hookRandomName(), RandomSource.class);
    private static final VarHandle seedValue = FieldHandles.findVarHandle(LegacyRandomSource.class, seedValueName(), AtomicLong.class);

    /**
     * Captures the five AbstractHorse fields used for both plain horses and camels.
     */
    private static HorseState snapshotHorse(AbstractHorse horse) {
        return new HorseState((float) jumpPower.get(horse), (boolean) wasJumping.get(horse), (int) temper.get(horse), (float) rearCounter.get(horse), (float) eatProgress.get(horse));
    }

    /**
     * Casts the hook's RandomSource to LegacyRandomSource and returns its live AtomicLong, so
     * calling set on the result changes the hook's random state directly.
     */
    private static AtomicLong getHookSeed(FishingHook hook) {
        return (AtomicLong) seedValue.get((LegacyRandomSource) hookRandom.get(hook));
    }

    private static final VarHandle experienceCount = FieldHandles.findVarHandle(ExperienceOrb.class, experienceCountName(), int.class);
    private static final VarHandle followingPlayer = FieldHandles.findVarHandle(ExperienceOrb.class, followingPlayerName(), Player.class);
    private static final VarHandle lifeTicks = FieldHandles.findVarHandle(LightningBolt.class, lifeTicksName(), int.class);
    private static final VarHandle flashes = FieldHandles.findVarHandle(LightningBolt.class, flashesName(), int.class);

    /**
     * Draws the seed first and the flash count second from the bolt's own random, so the order of
     * the two draws decides the values produced.
     */
    static void randomizeBolt(LightningBolt bolt) {
        bolt.seed = bolt.getRandom().nextLong();
        // nextInt(flashBound()) gives 0 to flashBound() - 1, and the + 1 shifts that to 1 to
        // flashBound(); nextInt requires the bound to be positive.
        flashes.set(bolt, bolt.getRandom().nextInt(flashBound()) + 1);
    }

    /**
     * Copies the flight history's sample array in order, plus each part's current, old and
     * previous positions and bounding box, and the id of the current phase.
     */
    private static DragonState snapshotDragon(EnderDragon dragon) {
        DragonFlightHistory.Sample[] source = (DragonFlightHistory.Sample[]) flightSamples.get(dragon.flightHistory);
        List<DragonSample> samples = new ArrayList<>(source.length);
        for (DragonFlightHistory.Sample sample : source) {
            samples.add(new DragonSample(sample.y(), sample.yRot()));
        }
        List<DragonPartState> subStates = new ArrayList<>();
        for (EnderDragonPart subEntity : dragon.getSubEntities()) {
            AABB box = subEntity.getBoundingBox();
            // xOld/yOld/zOld and xo/yo/zo are kept separately so both earlier positions of each
            // part come back on restore.
            subStates.add(new DragonPartState(PlayerEntity.toPosition(subEntity.position()), new EntityPosition(subEntity.xOld, subEntity.yOld, subEntity.zOld), new EntityPosition(subEntity.xo, subEntity.yo, subEntity.zo), new BoundingBoxData(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)));
        }
        // The sample index is stored alongside the samples so the history resumes writing at the
        // same slot.
        return new DragonState(samples, (int) sampleIndex.get(dragon.flightHistory), dragon.getPhaseManager().getCurrentPhase().getPhase().getId(), subStates);
    }

    /**
     * Requires state.samples() to be at least as long as the live sample array and state.parts()
     * to have an entry for each sub-entity; otherwise List.get throws IndexOutOfBoundsException.
     */
    private static void restoreDragon(EnderDragon dragon, DragonState state) {
        DragonFlightHistory.Sample[] target = (DragonFlightHistory.Sample[]) flightSamples.get(dragon.flightHistory);
        for (int i = 0; i < target.length; ++i) {
            DragonSample sample = state.samples().get(i);
            // New Sample objects go into the existing array the history already holds, instead of
            // replacing the array.
            target[i] = new DragonFlightHistory.Sample(sample.y(), sample.yRot());
        }
        sampleIndex.set(dragon.flightHistory, state.sampleIndex());
        EnderDragonPhaseManager manager = dragon.getPhaseManager();
        // Writes the phase manager's current phase field directly with the phase instance looked
        // up from the stored id, rather than calling setPhase.
        currentPhase.set(manager, manager.getPhase(EnderDragonPhase.getById(state.phaseId())));
        EnderDragonPart[] subEntities = dragon.getSubEntities();
        for (int i = 0; i < subEntities.length; ++i) {
            // Part ids follow the dragon's id: a dragon with id 100 gets parts 101, 102 and so on
            // in sub-entity order.
            subEntities[i].setId(dragon.getId() + i + 1);
            DragonPartState part = state.parts().get(i);
            Vec3 position = PlayerEntity.toVec3(part.position());
            subEntities[i].setPos(position);
            // Besides setPos, the position is also given to EntityDataBridge.setPosition; the old
            // and previous positions are written after both calls.
            EntityDataBridge.setPosition(subEntities[i], position);
            subEntities[i].xOld = part.oldPosition().x();
            subEntities[i].yOld = part.oldPosition().y();
            subEntities[i].zOld = part.oldPosition().z();
            subEntities[i].xo = part.previousPosition().x();
            subEntities[i].yo = part.previousPosition().y();
            subEntities[i].zo = part.previousPosition().z();
        }
    }

    private static final VarHandle flightSamples = FieldHandles.findVarHandle(DragonFlightHistory.class, flightSamplesName(), DragonFlightHistory.Sample[].class);
    private static final VarHandle sampleIndex = FieldHandles.findVarHandle(DragonFlightHistory.class, sampleIndexName(), int.class);
    private static final VarHandle currentPhase = FieldHandles.findVarHandle(EnderDragonPhaseManager.class, currentPhaseName(), DragonPhaseInstance.class);
    private static final VarHandle fallingState = FieldHandles.findVarHandle(FallingBlockEntity.class, fallingStateName(), BlockState.class);
    /**
     * Projectile owner fields: ownerReference holds an EntityReference and owner the resolved
     * entity; both are written by restoreEntityReferences.
     */
    private static final VarHandle ownerReference = FieldHandles.findVarHandle(Projectile.class, ownerReferenceName(), EntityReference.class);
    private static final VarHandle leftOwner = FieldHandles.findVarHandle(Projectile.class, leftOwnerName(), boolean.class);
    private static final VarHandle hasBeenShot = FieldHandles.findVarHandle(Projectile.class, hasBeenShotName(), boolean.class);
    private static final VarHandle shotFromCrossbow = FieldHandles.findVarHandle(Projectile.class, shotFromCrossbowName(), boolean.class);
    private static final VarHandle owner = FieldHandles.findVarHandle(Projectile.class, ownerName(), Entity.class);
    private static final VarHandle attachedEntity = FieldHandles.findVarHandle(FireworkRocketEntity.class, attachedEntityName(), LivingEntity.class);

    /**
     * The owner UUID comes from the EntityReference and the owner entity is stored as a
     * ChunkManager handle; either may be null independently.
     */
    private static ProjectileState snapshotProjectile(Projectile projectile, ChunkManager chunks) {
        EntityReference reference = (EntityReference) ownerReference.get(projectile);
        Entity ownerEntity = (Entity) owner.get(projectile);
        return new ProjectileState(reference == null ? null : reference.getUUID(), (boolean) leftOwner.get(projectile), (boolean) hasBeenShot.get(projectile), (boolean) shotFromCrossbow.get(projectile), ownerEntity == null ? null : chunks.handleOf(ownerEntity));
    }

    // The constants below are resolved lazily through BootstrapHost and cached per cell in LinkageCell.

    private static String peekAmountName() {
        // Cell 0 supplies the name passed to FieldHandles.findVarHandle for peekAmount. A
        // LinkageError from resolution is cached in the cell, so every later call rethrows that
        // same error instead of retrying.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 2071632001), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 caches the static String-returning method looked up on BootstrapHost; a
     * ReflectiveOperationException is turned into a matching LinkageError by LinkageCell.failure
     * before being cached.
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
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the bootstrap signature (Lookup, String, Class, String, int) returning String;
     * LinkageCell.constant passes arguments in that order.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, used to build openAmount on Shulker; if stringBootstrap fails, its LinkageError is
     * caught here and cached in this cell too.
     */
    private static String openAmountName() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1206685162), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3, name for the attachPosition handle on Shulker.
     */
    private static String attachPositionName() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2012761268), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4, name for the attachedFace handle on Shulker.
     */
    private static String attachedFaceName() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1294300342), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5, name for the DragonFlightHistory sample array handle.
     */
    private static String flightSamplesName() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -471111302), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6, name for the DragonFlightHistory sample index handle.
     */
    private static String sampleIndexName() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1920195000), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7, name for the EnderDragonPhaseManager current phase handle written by restoreDragon.
     */
    private static String currentPhaseName() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1107090763), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 8, name for the FallingBlockEntity block state handle.
     */
    private static String fallingStateName() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 649155296), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 9, name for the Projectile ownerReference handle.
     */
    private static String ownerReferenceName() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1929412313), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 10, name for the Projectile leftOwner handle.
     */
    private static String leftOwnerName() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1550092619), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 11, name for the Projectile hasBeenShot handle.
     */
    private static String hasBeenShotName() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1640047871), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 12, name for the Projectile shotFromCrossbow handle.
     */
    private static String shotFromCrossbowName() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -711326510), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 13, name for the Projectile owner handle.
     */
    private static String ownerName() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -600767726), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 14, name for the FireworkRocketEntity attached entity handle.
     */
    private static String attachedEntityName() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 555753550), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 15, name for the AbstractBoat oldStatus handle.
     */
    private static String oldStatusName() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -224438704), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 16, name for the AbstractBoat status handle.
     */
    private static String statusName() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1978340670), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 17, name for the boat's bubbleAngle handle.
     */
    private static String bubbleAngleName() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1168395113), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 18, name for the boat's bubbleMultiplier handle.
     */
    private static String bubbleMultiplierName() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 208274556), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 19, name for the boat's inputLeft handle.
     */
    private static String inputLeftName() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1393757555), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 20, name for the boat's inputRight handle.
     */
    private static String inputRightName() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 634197773), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 21, name for the boat's inputUp handle.
     */
    private static String inputUpName() {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 599535077), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 22, name for the boat's inputDown handle.
     */
    private static String inputDownName() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 2067447365), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 23, name for the boat's lastVelocityX handle.
     */
    private static String lastVelocityXName() {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1901442078), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 24, name for the boat's lastYRotSpeed handle.
     */
    private static String lastYRotSpeedName() {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -51286317), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 25, name for the boat's lastVelocityZ handle.
     */
    private static String lastVelocityZName() {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1543356338), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 26, name for the Minecart pitchRotation handle.
     */
    private static String pitchRotationName() {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1043520986), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 27, name for the Minecart yawRotation handle.
     */
    private static String yawRotationName() {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 2028147338), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 28, name for the NewMinecartBehavior step counter handle.
     */
    private static String stepCountName() {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1662446151), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 29, name for the NewMinecartBehavior lerp cache handle.
     */
    private static String lerpCacheHandleName() {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1334613147), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 30, passed to FieldHandles.findNestedClass to find the lerp cache field's type.
     */
    private static String lerpCacheTypeName() {
        LinkageCell linked = LinkageCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(30, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1234436588), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 31, name for the AbstractHorse jumpPower handle.
     */
    private static String jumpPowerName() {
        LinkageCell linked = LinkageCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(31, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 317669363), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 32, name for the AbstractHorse wasJumping handle.
     */
    private static String wasJumpingName() {
        LinkageCell linked = LinkageCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(32, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 2051075653), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 33, name for the AbstractHorse temper handle.
     */
    private static String temperName() {
        LinkageCell linked = LinkageCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(33, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 534300507), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 34, name for the AbstractHorse rearCounter handle.
     */
    private static String rearCounterName() {
        LinkageCell linked = LinkageCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(34, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 475737250), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(34, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 35, name for the AbstractHorse eatProgress handle.
     */
    private static String eatProgressName() {
        LinkageCell linked = LinkageCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(35, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1525545658), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 36, name for the Camel dashCooldown handle.
     */
    private static String dashCooldownName() {
        LinkageCell linked = LinkageCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(36, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1956192670), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 37, name for the AbstractNautilus speed handle.
     */
    private static String nautilusSpeedName() {
        LinkageCell linked = LinkageCell.cells.get(37);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(37, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1200414784), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 38, name for the AbstractNautilus counter handle.
     */
    private static String nautilusCounterName() {
        LinkageCell linked = LinkageCell.cells.get(38);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(38, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1907206441), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(38, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 39, name for the Pig steering handle.
     */
    private static String pigSteeringName() {
        LinkageCell linked = LinkageCell.cells.get(39);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(39, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1365545825), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(39, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 40, name for the Strider steering handle.
     */
    private static String striderSteeringName() {
        LinkageCell linked = LinkageCell.cells.get(40);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(40, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 285021900), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(40, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 41, name for the ItemBasedSteering boosting handle.
     */
    private static String boostingName() {
        LinkageCell linked = LinkageCell.cells.get(41);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(41, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1260595814), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 42, name for the ItemBasedSteering boostTime handle.
     */
    private static String boostTimeName() {
        LinkageCell linked = LinkageCell.cells.get(42);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(42, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1329614254), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(42, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 43, name for the FishingHook hooked entity handle.
     */
    private static String hookedEntityName() {
        LinkageCell linked = LinkageCell.cells.get(43);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(43, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2043013668), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(43, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 44, passed to FieldHandles.findNestedClass to find the FishingHook state enum that
     * hookStateMap draws its constants from.
     */
    private static String hookStateClassName() {
        LinkageCell linked = LinkageCell.cells.get(44);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(44, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1459388280), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(44, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 45, name for the FishingHook state handle, whose type is the nested class from cell 44.
     */
    private static String hookStateName() {
        LinkageCell linked = LinkageCell.cells.get(45);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(45, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1144866977), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 46, name for the FishingHook timeUntilLured handle.
     */
    private static String timeUntilLuredName() {
        LinkageCell linked = LinkageCell.cells.get(46);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(46, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -719748357), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(46, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 47, name for the FishingHook timeUntilHooked handle.
     */
    private static String timeUntilHookedName() {
        LinkageCell linked = LinkageCell.cells.get(47);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(47, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -369494462), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(47, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 48, name for the FishingHook openWater handle.
     */
    private static String openWaterName() {
        LinkageCell linked = LinkageCell.cells.get(48);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(48, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1377010837), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(48, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 49, name for the FishingHook random source handle.
     */
    private static String hookRandomName() {
        LinkageCell linked = LinkageCell.cells.get(49);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(49, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1967239092), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(49, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 50, name for the LegacyRandomSource seed handle read by getHookSeed.
     */
    private static String seedValueName() {
        LinkageCell linked = LinkageCell.cells.get(50);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(50, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 2023647454), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(50, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 51, name for the ExperienceOrb count handle.
     */
    private static String experienceCountName() {
        LinkageCell linked = LinkageCell.cells.get(51);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(51, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1618739986), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(51, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 52, name for the ExperienceOrb followed player handle.
     */
    private static String followingPlayerName() {
        LinkageCell linked = LinkageCell.cells.get(52);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(52, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -903793847), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(52, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 53, name for the LightningBolt lifeTicks handle.
     */
    private static String lifeTicksName() {
        LinkageCell linked = LinkageCell.cells.get(53);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(53, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 775739996), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(53, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 54, name for the LightningBolt flashes handle, also written by randomizeBolt.
     */
    private static String flashesName() {
        LinkageCell linked = LinkageCell.cells.get(54);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(54, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1196460845), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(54, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 56 caches the BootstrapHost method used for numeric constants; failures are cached as
     * in stringBootstrap, so a numeric resolver caches and rethrows that same error.
     */
    private static MethodHandle valueBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(56);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(56, MethodHandles.lookup().findStatic(BootstrapHost.class, "", valueBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(56, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(56, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, Class, long, int) returning Object; the Class argument tells
     * LinkageCell.constant which primitive type to convert the result to.
     */
    private static MethodType valueBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 60, the delta given to Mth.rotLerp in lerpMinecartRoll; the boxed result is unboxed to
     * double.
     */
    private static double rollLerpFactor() {
        LinkageCell linked = LinkageCell.cells.get(60);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(60, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", double.class, 4119992600138152785L, -1239751569), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(60, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 61, pitch used for AbstractMinecart kinds that are not Minecart and so have no pitch
     * field.
     */
    private static float defaultPitch() {
        LinkageCell linked = LinkageCell.cells.get(61);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(61, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", float.class, 3983033324821655746L, -234337172), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(61, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 62, yaw used for non-Minecart carts and in the rest test of snapshotMinecart.
     */
    private static float defaultYaw() {
        LinkageCell linked = LinkageCell.cells.get(62);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(62, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", float.class, -7509844031821951649L, -1214324235), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(62, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 63, message for the IllegalStateException thrown when the live step queue shrank in
     * batched mode.
     */
    private static String stepMismatchMessage() {
        LinkageCell linked = LinkageCell.cells.get(63);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(63, LinkageCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -752833348), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(63, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 64, interpolation weight used whenever the minecart's step state is reset or at rest.
     */
    private static double defaultLerpWeight() {
        LinkageCell linked = LinkageCell.cells.get(64);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(64, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", double.class, 1621980510315297349L, -344572740), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(64, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 65, pitch a resting minecart must have for snapshotMinecart to return the canonical
     * empty state.
     */
    private static float restingPitch() {
        LinkageCell linked = LinkageCell.cells.get(65);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(65, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", float.class, 5894282700885990531L, 684905101), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(65, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 66, upper bound of the flash count drawn in randomizeBolt.
     */
    private static int flashBound() {
        LinkageCell linked = LinkageCell.cells.get(66);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(66, LinkageCell.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, 2536790159001284799L, -967489005), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(66, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each resolved constant, or the linkage error it produced, in a fixed cell.
    private static final class LinkageCell {
        /**
         * One slot per resolver index; every index used above must be distinct and below 67, or
         * get and compareAndSet throw IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(67);
        /**
         * The resolved constant, boxed when primitive; null when error is set.
         */
        final Object value;
        /**
         * The cached failure; when non-null, get rethrows it on every call.
         */
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored at an index; a thread that loses the race
         * drops its own result and returns the winner's cell, even if one holds a value and the
         * other an error.
         */
        static LinkageCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        /**
         * Throws the cached LinkageError when there is one, so a failed resolution fails again on
         * every later access instead of retrying.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap, requires the result to be a CallSite whose target type equals
         * args[2], and returns it. Errors pass through unchanged; any other Throwable, including
         * the ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a first parameter other than
         * Lookup, then invokes it with args in order: lookup, name, requested type, then the two
         * remaining values. Non-Error failures become BootstrapMethodError, a LinkageError, so the
         * resolvers' catch blocks cache them.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // The identity handle for the requested type converts the result to that type,
                // unboxing to a primitive where needed; a result of the wrong type raises
                // ClassCastException, which is wrapped below. The returned Object is boxed again.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause as is; otherwise it picks the LinkageError matching the
         * exception kind, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            // Later checks overwrite earlier ones, so a NoSuchFieldException becomes
            // NoSuchFieldError, and a kind that matches none of the checks keeps the default.
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) linkage = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) linkage = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) linkage = new NoSuchFieldError(exception.getMessage());
            // Chains the original cause, or the exception itself when there is none, so the stack
            // trace of the failed lookup is kept.
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
        }

        /**
         * Throws any Throwable without declaring it, by casting it to the inferred type parameter;
         * the RuntimeException return type only lets callers write throw pass(e), since the method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

}
