/*
 * Mirrors one tracked player into a simulated player entity so that movement and item use can be
 * run on it, and then copies the results back. syncFromState loads position, rotations, motion,
 * flags, abilities, attributes, effects, inventory and item use from session.context into the
 * inherited fields, and it clears the per-tick change flags. The simulation then mutates the
 * entity through overridden setters that record what was written. pushToServer writes back only
 * changed rotations and motion, plus inventory, food, health, attack and auto-spin state and
 * sprint flags, and it ends with pushPosition. Numeric and string constants come from small static
 * helpers that resolve each value once through a bootstrap method handle and cache the value, or
 * its failure, in a shared atomic array.
 */
package epsilon.world.client;

import ac.epsilon.AttributeType;
import ac.epsilon.BlockEditType;
import ac.epsilon.Bootstrap;
import ac.epsilon.BoundingBoxData;
import ac.epsilon.BubbleColumnEffect;
import ac.epsilon.ClientContext;
import ac.epsilon.EffectData;
import ac.epsilon.Entity2;
import ac.epsilon.EntityPosition;
import ac.epsilon.HoneyBlockEffect;
import ac.epsilon.MoveContext;
import ac.epsilon.OpenBlockEditPacket;
import ac.epsilon.OpenMinecartCommandPacket;
import ac.epsilon.PlayerData;
import ac.epsilon.PlayerItemHandler;
import ac.epsilon.RotationField;
import ac.epsilon.TrigMath;
import ac.epsilon.UseMode;
import ac.epsilon.inventory.client.InventoryView;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.mojang.authlib.GameProfile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.entity.TestBlockEntity;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The client-side local player the simulator mutates. It is filled from the tracked
 * entity state before a tick and written back to it afterwards.
 */
final class ClientPlayer extends BaseChunk {
    /**
     * Owning session; nearly every method reaches the tracked entity, player data, item handler
     * and world through session.context.
     */
    final ChunkManager session;
    final InventoryView inventoryHolder;

    // Whether an item's "use" is currently in progress, tracked apart from the entity's own state.
    private boolean usingItem;
    // Whether the head yaw / previous head yaw came from the dedicated head syncs.
    boolean headRotSynced, bodyRotSynced;
    // Whether the previous rotations were taken from the current rotation fields.
    private boolean rotFlagged;
    // Set when the matching rotation or motion is written during the tick; only those are pushed back.
    boolean yRotChanged, xRotChanged, yHeadRotChanged, oldRotChanged, deltaMovementChanged;
    // Raw-bit baselines of the previous rotations as synced, so a push catches any change.
    private int yRotOldBits, xRotOldBits, yHeadRotOldBits;

    // Which hand the in-progress item "use" is on.
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    // Block effects (bubble column / honey) registered during the tick.
    private List blockEffects = List.of();
    private int fallResets; // fall-distance resets since the last block check, feeds the honey effect

    // Set when the attack strength ticker is reset; reported on the next push.
    private boolean attackStrengthReset;

    private Consumer autoSpinHandler; // active only across a checkAutoSpinHit call

    /**
     * The profile handed to the superclass is built from the tracked player's uuid and name, so
     * the session must already hold its context before construction.
     */
    ClientPlayer(ChunkManager session, InventoryView inventoryHolder) {
        super(session, new GameProfile(session.context.data.uuid, session.context.data.name));
        this.session = session;
        this.inventoryHolder = inventoryHolder;
        // Runs only after both fields are assigned, because syncFromState reads session.context
        // and the inventory.
        syncFromState();
    }

    /**
     * Loads all tracked state into this entity before a tick. It writes the rotations and motion
     * through super setters so that the overriding setters do not raise the change flags. It
     * clears those flags and takes raw-bit baselines that pushToServer later compares against. It
     * may be called again on the same instance, and each call overwrites rather than merges.
     */
    void syncFromState() {
        Entity2 entity = session.context.entity;
        PlayerData data = session.context.data;

        setId(data.entityId);
        EntityDataBridge.setPositionTracked(this, entity.x, entity.y, entity.z);
        setPos(entity.x, entity.y, entity.z);
        // Two separate previous positions are kept: xo/yo/zo come from prevPos and xOld/yOld/zOld
        // from oldPos, and pushPosition writes each back to the same source.
        xo = entity.prevPos.x();
        yo = entity.prevPos.y();
        zo = entity.prevPos.z();
        xOld = entity.oldPos.x();
        yOld = entity.oldPos.y();
        zOld = entity.oldPos.z();
        // The stuck-speed multiplier is rebuilt as a fresh vector from the three tracked
        // components every sync.
        stuckSpeedMultiplier = new Vec3(entity.stuckX, entity.stuckY, entity.stuckZ);
        isInPowderSnow = entity.inPowderSnow;
        wasInPowderSnow = entity.wasInPowderSnow;

        // Only a boolean is mirrored, so a nether portal processor stands in for it.
        PortalProcessor portalProcess = null;
        // When the flag is false the processor is cleared to null, so any portal progress from an
        // earlier tick is dropped.
        if (entity.insidePortal) {
            Portal nether = (Portal) Blocks.NETHER_PORTAL;
            portalProcess = new PortalProcessor(nether, BlockPos.ZERO);
        }
        this.portalProcess = portalProcess;

        EntityDataBridge.setPortalCooldown(this, entity.portalCooldown);

        // super.setYRot and super.setXRot bypass the overrides in this class, so loading the
        // rotation does not count as a change to push back.
        super.setYRot(entity.rotation(RotationField.YAW));
        super.setXRot(entity.rotation(RotationField.PITCH));
        rotFlagged = entity.hasRotationFlag();
        // With the rotation flag set, the previous yaw and pitch are made equal to the current
        // ones. For example, a yaw of 90 and a previous yaw of 80 both load as 90, so
        // interpolation between them yields 90 at any partial tick.
        yRotO = rotFlagged ? entity.rotation(RotationField.YAW) : entity.rotation(RotationField.PREV_YAW);
        xRotO = rotFlagged ? entity.rotation(RotationField.PITCH) : entity.rotation(RotationField.PREV_PITCH);
        headRotSynced = entity.isHeadSynced();
        bodyRotSynced = entity.isBodySynced();
        // The head yaw comes from the dedicated head sync when that sync is present, and otherwise
        // from the HEAD_YAW rotation field.
        super.setYHeadRot(headRotSynced ? entity.headYRot() : entity.rotation(RotationField.HEAD_YAW));
        // The previous head yaw holds the body yaw when the body is synced; pushToServer writes
        // this same field back through setBodyYRot.
        yHeadRotO = bodyRotSynced ? entity.bodyYRot() : entity.rotation(RotationField.PREV_HEAD_YAW);
        // Nothing has been written to the entity yet this tick.
        deltaMovementChanged = oldRotChanged = yHeadRotChanged = xRotChanged = yRotChanged = false;
        // Raw bits are used rather than float equality, so 0.0f against -0.0f, or one NaN pattern
        // against another, still counts as different when pushToServer compares.
        yRotOldBits = Float.floatToRawIntBits(yRotO);
        xRotOldBits = Float.floatToRawIntBits(xRotO);
        yHeadRotOldBits = Float.floatToRawIntBits(yHeadRotO);

        // super.setDeltaMovement skips the override, so loading motion never sets
        // deltaMovementChanged.
        super.setDeltaMovement(new Vec3(entity.deltaX, entity.deltaY, entity.deltaZ));
        // Strafe and forward input are copied straight into the movement inputs that
        // isHorizontalCollisionMinor reads.
        xxa = entity.strafe;
        zza = entity.forward;
        setJumping(entity.jumping);

        // An absent support position becomes Optional.empty; otherwise the three tracked integers
        // form the block position.
        EntityDataBridge.setGroundState(
                this, entity.onGround, entity.wasOnGround,
                entity.hasSupportPos ? Optional.of(new BlockPos(entity.supportX, entity.supportY, entity.supportZ)) : Optional.empty());
        horizontalCollision = entity.horizontalCollision;
        minorHorizontalCollision = entity.minorHorizontalCollision;
        verticalCollision = entity.verticalCollision;
        verticalCollisionBelow = entity.verticalCollisionBelow;
        fallDistance = entity.fallDistance;

        // Builds the shared-flags byte by OR-ing one mask per tracked flag that is true. A flag
        // that is false contributes 0, so only the flags that are set appear in the byte.
        int flags = (entity.sprinting ? constant$2() : 0)
                | (entity.sharedFlag ? constant$4() : 0)
                | (entity.fallFlying ? constant$5() : 0);
        // The int is narrowed to a byte, so only its low eight bits are stored.
        EntityDataBridge.setEntityDataValue(this, DATA_SHARED_FLAGS_ID, Byte.valueOf((byte) flags));
        setNoGravity(entity.noGravity);
        wasTouchingWater = entity.wasTouchingWater;
        wasUnderwater = entity.underwater;
        // Pose is mapped by enum name; Pose.valueOf throws IllegalArgumentException if the tracked
        // pose has a name with no vanilla match.
        EntityDataBridge.setEntityDataValue(this, DATA_POSE, Pose.valueOf(entity.pose().name()));
        EntityDataBridge.setSleepingPos(this, entity.sleepingPos.map(v -> new BlockPos(v.x, v.y, v.z)));
        // Dimensions and bounding box follow from the pose and the tracked scale through
        // dimensionsOf.
        EntityDataBridge.setDimensionsAndBox(this, dimensionsOf(entity));

        getAbilities().flying = entity.flying;
        getAbilities().mayfly = entity.mayFly;
        // The flying speed is replaced only when the tracked flight state carries one;
        // getFlyingSpeed throws if the player is flying and the tracked state has none.
        if (entity.flight.hasFlyingSpeed()) {
            getAbilities().setFlyingSpeed(entity.flight.flyingSpeed());
        }
        // Instant build follows the item handler's creative check rather than gameMode.
        getAbilities().instabuild = session.context.itemHandler.isCreative();
        getAbilities().mayBuild = data.mayBuild;
        getAbilities().invulnerable = data.invulnerable;

        noPhysics = entity.noPhysics;

        // A closed world marks this entity as removed with DISCARDED.
        if (session.context.world.isClosed()) {
            setRemoved(Entity.RemovalReason.DISCARDED);
        }

        attackStrengthTicker = data.attackStrengthTicker;
        autoSpinAttackTicks = entity.autoSpinAttackTicks;
        autoSpinAttackDmg = entity.autoSpinAttackDmg;
        // A null tracked auto-spin item stays null instead of becoming an empty stack, and
        // pushToServer keeps that distinction.
        autoSpinAttackItemStack = data.autoSpinAttackItem == null ? null : session.toItemStack(data.autoSpinAttackItem);

        getFoodData().setFoodLevel(data.foodLevel);
        getFoodData().setSaturation(data.saturation);
        // For each tracked attribute, the instance is fetched or created, its modifiers are
        // stripped and the tracked base is set, so its value equals the base alone. Types that
        // yield no instance are skipped.
        entity.attributes().values().forEach((type, base) -> {
            AttributeInstance inst = EntityDataBridge.getOrCreateAttribute(getAttributes(), type, base);
            if (inst != null) {
                inst.removeModifiers();
                inst.setBaseValue(base);
            }
        });
        // Health goes through clampHealth, so an out-of-range tracked value never reaches the
        // entity.
        EntityDataBridge.setHealth(this, ClientPlayer.clampHealth(session.context));

        // All effects are cleared first, so effects that are no longer tracked disappear.
        // Identifier.parse rejects malformed ids, and orElseThrow throws NoSuchElementException
        // for ids missing from the registry.
        getActiveEffectsMap().clear();
        for (EffectData e : data.effects.values()) {
            Identifier nsKey = Identifier.parse(e.effectId());
            Holder.Reference<MobEffect> effect =
                    BuiltInRegistries.MOB_EFFECT.get(nsKey).orElseThrow();
            // Each effect is force-added with a null source entity, carrying the tracked duration,
            // amplifier and display flags.
            forceAddEffect(new MobEffectInstance(effect, e.duration(), e.amplifier(),
                    e.ambient(), e.visible(), e.showIcon()), null);
        }

        // Every container slot is overwritten from the item handler, empty ones included, so no
        // stale stack survives from a previous sync.
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = session.toItemStack(session.context.itemHandler.getItem(i));
            getInventory().setItem(i, stack);
        }
        getInventory().setSelectedSlot(session.context.itemHandler.getSelectedSlot());

        // Item use is tracked in this class's own fields. The packetevents hand is mapped onto the
        // vanilla enum, and when no use is active the stack, the remaining ticks and the hand are
        // reset to empty, 0 and main hand.
        usingItem = session.context.itemHandler.isUsingItem();
        if (usingItem) {
            usedHand = session.context.itemHandler.getUsedHand() == com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            useItem = session.toItemStack(session.context.itemHandler.getUseItem());
            useItemRemaining = session.context.itemHandler.getUseItemRemaining();
        } else {
            useItem = ItemStack.EMPTY;
            useItemRemaining = 0;
            usedHand = InteractionHand.MAIN_HAND;
        }
    }

    /**
     * Writes the simulated results back after a tick. Rotations are pushed only when a setter
     * flagged them or their raw bits moved from the sync baseline. The inventory is written slot
     * by slot and then flushed once. Food, health, attack ticker and auto-spin state are copied
     * back, sprint is changed only when it differs, and pushPosition runs last.
     */
    void pushToServer() {
        // Only rotations written during the tick are pushed back.
        if (yRotChanged) session.context.entity.setYaw(super.getYRot());
        if (xRotChanged) session.context.entity.setPitch(super.getXRot());
        if (yHeadRotChanged) session.context.entity.setHeadYaw(super.getYHeadRot());
        // The previous yaw and pitch are pushed together if setOldRot ran or either one's raw bits
        // no longer match the baseline taken at sync.
        if (oldRotChanged
                || yRotOldBits != Float.floatToRawIntBits(yRotO)
                || xRotOldBits != Float.floatToRawIntBits(xRotO)) {
            session.context.entity.setRot(yRotO, xRotO);
        }
        // The previous head yaw travels back as the body yaw, mirroring how syncFromState loaded
        // it from bodyYRot.
        if (yHeadRotOldBits != Float.floatToRawIntBits(yHeadRotO)) {
            session.context.entity.setBodyYRot(yHeadRotO);
        }
        // Every slot is converted and handed to the item handler, and flushInventory is called
        // once after the whole loop.
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            session.context.itemHandler.setItem(i, session.fromItemStack(stack));
        }
        session.context.itemHandler.flushInventory();

        // Mirror the in-progress item "use" back to the streamed state.
        if (usingItem) {
            // The stack, the hand mapped back to the packetevents enum, and the remaining ticks
            // are all passed, so the streamed state matches this entity.
            session.context.itemHandler.startUsingItem(session.fromItemStack(useItem),
                    usedHand == InteractionHand.MAIN_HAND ? com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND : com.github.retrooper.packetevents.protocol.player.InteractionHand.OFF_HAND,
                    useItemRemaining);
        } else {
            session.context.itemHandler.stopUsingItem();
        }

        // Food, saturation and health are copied back unconditionally, whether or not they
        // changed.
        session.context.data.foodLevel = getFoodData().getFoodLevel();
        session.context.data.saturation = getFoodData().getSaturationLevel();
        session.context.data.health = getHealth();
        session.context.data.attackStrengthTicker = attackStrengthTicker;
        // The reset is reported at most once per push, and the flag is cleared even when it was
        // not set, so the next tick starts clean.
        if (attackStrengthReset) {
            session.context.onAttackStrengthReset();
        }
        attackStrengthReset = false;

        session.context.entity.autoSpinAttackTicks = autoSpinAttackTicks;
        session.context.entity.autoSpinAttackDmg = autoSpinAttackDmg;
        session.context.data.autoSpinAttackItem = autoSpinAttackItemStack == null ? null : session.fromItemStack(autoSpinAttackItemStack);

        // Push final sprint / shared flag / fall-flying back to the tracked entity.
        if (session.context.entity.sprinting != isSprinting()) {
            // The entity is marked dirty only when the sprint state actually differs from the
            // tracked one.
            session.context.entity.markDirty();
            session.context.entity.setSprinting(isSprinting(), session.context.settings);
        }
        // The shared flag is read back from the flag index the helper returns, and fall-flying
        // comes from isFallFlying.
        session.context.entity.sharedFlag = getSharedFlag(constant$7());
        session.context.entity.fallFlying = isFallFlying();

        // The position push runs last, after every other value has been copied back.
        pushPosition();
    }

    // Position-only push: position, collision results, ground state, previous positions,
    // motion, stuck speed, powder snow, portal state, fall distance and portal cooldown.
    void pushPosition() {
        // A change in any coordinate's raw bits marks the tracked entity dirty. The position
        // itself is written and forwarded to the world whether or not it changed.
        if (Double.doubleToRawLongBits(getX()) != Double.doubleToRawLongBits(session.context.entity.x)
                || Double.doubleToRawLongBits(getY()) != Double.doubleToRawLongBits(session.context.entity.y)
                || Double.doubleToRawLongBits(getZ()) != Double.doubleToRawLongBits(session.context.entity.z)) {
            session.context.entity.markDirty();
        }
        session.context.entity.setPos(getX(), getY(), getZ());
        session.context.world.updatePosition(getX(), getY(), getZ());

        session.context.entity.horizontalCollision = horizontalCollision;
        session.context.entity.minorHorizontalCollision = minorHorizontalCollision;
        session.context.entity.verticalCollision = verticalCollision;
        session.context.entity.verticalCollisionBelow = verticalCollisionBelow;
        session.context.entity.onGround = onGround();
        session.context.entity.wasOnGround = EntityDataBridge.getWasOnGround(this);
        // When there is no support position, only the flag is cleared and the old support
        // coordinates stay in the tracked entity.
        session.context.entity.hasSupportPos = mainSupportingBlockPos.isPresent();
        mainSupportingBlockPos.ifPresent(pos -> {
            session.context.entity.supportX = pos.getX();
            session.context.entity.supportY = pos.getY();
            session.context.entity.supportZ = pos.getZ();
        });
        // Fresh position records are built for both previous positions, matching the fields they
        // were read from in syncFromState.
        session.context.entity.oldPos = new EntityPosition(xOld, yOld, zOld);
        session.context.entity.prevPos = new EntityPosition(xo, yo, zo);
        // Write the motion only when it was set during the tick or differs bit-wise from the tracked one.
        Vec3 dm = getDeltaMovement();
        if (deltaMovementChanged
                || Double.doubleToRawLongBits(dm.x) != Double.doubleToRawLongBits(session.context.entity.deltaX)
                || Double.doubleToRawLongBits(dm.y) != Double.doubleToRawLongBits(session.context.entity.deltaY)
                || Double.doubleToRawLongBits(dm.z) != Double.doubleToRawLongBits(session.context.entity.deltaZ)) {
            session.context.entity.setDelta(dm.x, dm.y, dm.z);
        }
        // Cleared after every push, so a later push without new writes compares by bits alone.
        deltaMovementChanged = false;
        session.context.entity.stuckX = stuckSpeedMultiplier.x;
        session.context.entity.stuckY = stuckSpeedMultiplier.y;
        session.context.entity.stuckZ = stuckSpeedMultiplier.z;
        session.context.entity.inPowderSnow = isInPowderSnow;
        // The portal flag reads back as true only if a processor exists, the entity was inside a
        // portal this tick, and the local transition is CONFUSION. This is the same nether-portal
        // processor that syncFromState creates from the boolean.
        session.context.entity.insidePortal = portalProcess != null
                && portalProcess.isInsidePortalThisTick()
                && portalProcess.getPortalLocalTransition() == Portal.Transition.CONFUSION;
        session.context.entity.fallDistance = fallDistance;
        session.context.entity.portalCooldown = EntityDataBridge.getPortalCooldown(this);
    }

    /**
     * Swaps in the tracked entity's move context for the length of the vanilla move and restores
     * the previous context in finally, even if the move throws. It then reports the horizontal
     * displacement as floats; for example, moving from x 10.0 to 10.25 with no z change reports
     * 0.25 and 0.
     */
    @Override
    public void move(MoverType type, Vec3 vec) {
        double x = getX();
        double z = getZ();
        MoveContext previous = session.moveContext;
        // Collide against the tracked entity's context while moving.
        session.moveContext = session.context.entity.moveContext;
        try {
            super.move(type, vec);
        } finally {
            session.moveContext = previous;
        }
        session.onPlayerMoved(this, (float) (getX() - x), (float) (getZ() - z));
    }

    /**
     * Rotates the strafe and forward inputs by the current yaw through TrigMath. It then asks
     * TrigMath.isSmallAngle to compare that input direction with the horizontal components of the
     * given motion.
     */
    protected boolean isHorizontalCollisionMinor(Vec3 vec) {
        double sin = TrigMath.sin(getYRot());
        double cos = TrigMath.cos(getYRot());
        return TrigMath.isSmallAngle(TrigMath.inputX(sin, cos, xxa, zza), TrigMath.inputZ(sin, cos, xxa, zza), vec.x, vec.z);
    }

    /**
     * Recording is possible only while the tracked entity holds a pending move;
     * applyRecordedMovement relies on this.
     */
    @Override
    boolean canRecordMovement() {
        return session.context.entity.pendingMove != null;
    }

    /**
     * Advances the pending move by one step. The step receives a collision test that builds this
     * player's bounding box at each candidate position and asks the session whether that box is
     * free. Calling this while pendingMove is null throws NullPointerException.
     */
    @Override
    void applyRecordedMovement(Vec3 vec) {
        session.context.entity.pendingMove = session.context.entity.pendingMove.step(new EntityPosition(vec.x, vec.y, vec.z),
                pos -> session.noCollision(this, makeBoundingBox(new Vec3(pos.x(), pos.y(), pos.z()))), session.getCallback());
    }

    /**
     * Resets the effect list and the fall-reset counter before the block scan, so getBlockEffects
     * afterwards holds only effects found by this scan.
     */
    void applyBlockEffects() {
        blockEffects = List.of();
        fallResets = 0;
        applyEffectsFromBlocks();
    }

    public boolean isAutoSpinAttack() {
        return session.context.entity.autoSpinAttack;
    }

    void setAttackStrengthTicker(int attackStrengthTicker) {
        this.attackStrengthTicker = attackStrengthTicker;
    }

    /**
     * The handler is visible to doAutoAttackOnTouch only during this call, and finally clears it
     * even if the check throws.
     */
    void checkAutoSpinHit(BoundingBoxData box, Consumer autoSpinHandler) {
        this.autoSpinHandler = autoSpinHandler;
        try {
            checkAutoSpinAttack(new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()), getBoundingBox());
        } finally {
            this.autoSpinHandler = null;
        }
    }

    @Override
    protected void doAutoAttackOnTouch(LivingEntity entity) {
        // Fires the handler only for PlayerEntity targets, while sprinting, and inside
        // checkAutoSpinHit. Outside that call the override only delegates.
        if (entity instanceof PlayerEntity && isSprinting() && autoSpinHandler != null) {
            // During an auto-spin attack the stored spin damage is used; otherwise the damage
            // comes from the attack-damage attribute.
            float damage = isAutoSpinAttack() ? this.autoSpinAttackDmg : (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            // The handler runs only when damage is above one threshold constant and knockback
            // satisfies two bounds built from further constants.
            if (damage > constant$8() && knockback <= constant$9() && knockback + constant$10() > constant$11()) {
                autoSpinHandler.accept(this);
            }
        }
        // The vanilla touch attack runs in every case, whether or not the handler fired.
        super.doAutoAttackOnTouch(entity);
    }

    /**
     * Returns the live list: either the immutable empty list set by applyBlockEffects or the
     * ArrayList filled during the scan.
     */
    List getBlockEffects() {
        return blockEffects;
    }

    @Override
    public void onAboveBubbleColumn(boolean dragDown, BlockPos pos) {
        // No bubble-column effect is recorded while flying, but the vanilla handler still runs
        // either way; true here marks the effect as above the column.
        if (!getAbilities().flying) {
            BubbleColumnEffect effect = new BubbleColumnEffect(true, dragDown);
            // The list starts as the immutable List.of(), which would reject add, so it is
            // replaced with a fresh ArrayList before the first effect is added.
            if (blockEffects.isEmpty()) {
                blockEffects = new ArrayList<>(constant$12());
            }
            blockEffects.add(effect);
        }
        super.onAboveBubbleColumn(dragDown, pos);
    }

    @Override
    public void onInsideBubbleColumn(boolean dragDown) {
        // Same rule as above the column, with false marking an effect from inside the column.
        if (!getAbilities().flying) {
            BubbleColumnEffect effect = new BubbleColumnEffect(false, dragDown);
            if (blockEffects.isEmpty()) {
                blockEffects = new ArrayList<>(constant$12());
            }
            blockEffects.add(effect);
        }
        super.onInsideBubbleColumn(dragDown);
    }

    /**
     * A honey effect records whether resetFallDistance ran since the last block visited. The
     * counter is cleared after every block, honey or not, so each honey effect sees only the
     * resets since the block before it.
     */
    protected void onInsideBlock(BlockState state) {
        if (state.is(Blocks.HONEY_BLOCK)) {
            HoneyBlockEffect effect = new HoneyBlockEffect(fallResets > 0);
            if (blockEffects.isEmpty()) {
                blockEffects = new ArrayList<>(constant$13());
            }
            blockEffects.add(effect);
        }
        fallResets = 0;
    }

    /**
     * Counts resets so that onInsideBlock can tell whether fall distance was reset since the last
     * block.
     */
    @Override
    public void resetFallDistance() {
        fallResets++;
        super.resetFallDistance();
    }

    /**
     * The use update runs only while this class's own flag says an item is in use, and it works on
     * the stack loaded from the item handler.
     */
    void tickUsingItem() {
        if (usingItem) {
            updateUsingItem(useItem);
        }
    }

    /**
     * Poses without an entry in POSES fall back to the standing dimensions.
     */
    static EntityDimensions poseDimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS);
    }

    static EntityDimensions dimensionsOf(Entity2 entity) {
        return poseDimensions(Pose.valueOf(entity.pose().name())).scale(entity.scale());
    }

    /**
     * Sanitizes the tracked max-health value through the attribute's own rules, then clamps the
     * tracked health between a constant lower bound and that maximum. For example, a health of 25
     * against a maximum of 20 comes back as 20, provided the lower bound is below 20.
     */
    static float clampHealth(ClientContext context) {
        double maxHealth = ((Attribute) EntityDataBridge.holderOf(AttributeType.MAX_HEALTH).value())
                .sanitizeValue(context.entity.attributes().getValue(AttributeType.MAX_HEALTH));
        return Mth.clamp(context.data.health, constant$9(), (float) maxHealth);
    }

    public boolean isUnderWater() {
        return session.context.entity.underwater;
    }

    /**
     * Only the water check is answered from the tracked entity; the TagKey is compared by
     * identity, and every other tag goes to the superclass.
     */
    @Override
    public boolean isEyeInFluid(TagKey key) {
        if (key == FluidTags.WATER) {
            return session.context.entity.eyeInWater;
        }
        return super.isEyeInFluid(key);
    }

    /**
     * Water and lava heights come from the tracked entity, matched by identity on the tag key; any
     * other tag uses the vanilla computation.
     */
    @Override
    public double getFluidHeight(TagKey key) {
        if (key == FluidTags.WATER) {
            return session.context.entity.waterHeight;
        }
        if (key == FluidTags.LAVA) {
            return session.context.entity.lavaHeight;
        }
        return super.getFluidHeight(key);
    }

    /**
     * Lava is decided from the tracked lava height against a constant threshold, not from the
     * simulated fluid scan.
     */
    public boolean isInLava() {
        return session.context.entity.lavaHeight > constant$14();
    }

    /**
     * Both reset paths raise the flag that pushToServer reports through onAttackStrengthReset.
     */
    @Override
    public void resetAttackStrengthTicker() {
        super.resetAttackStrengthTicker();
        attackStrengthReset = true;
    }

    @Override
    public void resetOnlyAttackStrengthTicker() {
        super.resetOnlyAttackStrengthTicker();
        attackStrengthReset = true;
    }

    @Override
    public boolean isUsingItem() {
        return usingItem;
    }

    @Override
    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    /**
     * Under INPUT_RELEASE, vanilla requests to start using an item are ignored.
     */
    @Override
    public void startUsingItem(InteractionHand hand) {
        if (session.context.data.useMode == UseMode.INPUT_RELEASE) {
            return;
        }
        beginUsingItem(hand);
    }

    /**
     * Starts a use only when the hand holds a stack and no use is already active, so a second
     * start while using leaves the first hand and item in place.
     */
    private void beginUsingItem(InteractionHand hand) {
        if (!getItemInHand(hand).isEmpty() && !usingItem) {
            super.startUsingItem(hand);
            usingItem = true;
            this.usedHand = hand;
        }
    }

    /**
     * Under INPUT_START, a release is ignored while the remaining use ticks are zero or more, so
     * only a negative count lets the vanilla release through.
     */
    @Override
    public void releaseUsingItem() {
        if (session.context.data.useMode == UseMode.INPUT_START && getUseItemRemainingTicks() >= 0) {
            return;
        }
        super.releaseUsingItem();
    }

    /**
     * Input-driven starts apply only under INPUT_START and go through the same empty-hand and
     * already-using guard.
     */
    void startUsingItemFromInput(InteractionHand hand) {
        if (session.context.data.useMode == UseMode.INPUT_START) {
            beginUsingItem(hand);
        }
    }

    /**
     * Input-driven releases apply only under INPUT_RELEASE and only while a use is active; they
     * call the vanilla release directly and skip the override's gate.
     */
    void releaseUsingItemFromInput() {
        if (session.context.data.useMode == UseMode.INPUT_RELEASE && usingItem) {
            super.releaseUsingItem();
        }
    }

    /**
     * Clears this class's flag after the vanilla stop, so isUsingItem and pushToServer both see
     * the use as ended.
     */
    @Override
    public void stopUsingItem() {
        super.stopUsingItem();
        usingItem = false;
    }

    /**
     * Each call builds a new CooldownTracker around this player, so this object keeps no cooldown
     * state of its own.
     */
    public ItemCooldowns getCooldowns() {
        return new CooldownTracker(this);
    }

    /**
     * Returns null when the world reports no game mode for this uuid; otherwise the mode is mapped
     * by its numeric id.
     */
    public GameType gameMode() {
        GameMode mode = session.context.world.getGameMode(session.context.data.uuid);
        if (mode == null) {
            return null;
        }
        return GameType.byId(mode.getId());
    }

    public boolean isLocalPlayer() {
        return true;
    }

    /**
     * Reading the head yaw while it still comes from the dedicated head sync triggers a session
     * warning; the value is returned either way.
     */
    @Override
    public float getYHeadRot() {
        if (headRotSynced) {
            session.warn(constant$15());
        }
        return super.getYHeadRot();
    }

    // Sets the yaw without marking it as changed.
    void setYRotSilently(float yRot) {
        super.setYRot(yRot);
    }

    /**
     * NaN or infinite yaw is still stored but not flagged, so pushToServer will not send it unless
     * the raw-bit old-rotation check catches it elsewhere.
     */
    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        if (Float.isFinite(yRot)) {
            yRotChanged = true;
        }
    }

    /**
     * Same rule as yaw: only finite pitch values mark the pitch as changed.
     */
    @Override
    public void setXRot(float xRot) {
        super.setXRot(xRot);
        if (Float.isFinite(xRot)) {
            xRotChanged = true;
        }
    }

    /**
     * Writing the head yaw ends its synced status, so later reads stop warning, and it is always
     * flagged for push regardless of its value.
     */
    @Override
    public void setYHeadRot(float yHeadRot) {
        super.setYHeadRot(yHeadRot);
        headRotSynced = false;
        yHeadRotChanged = true;
    }

    /**
     * Flags the previous rotations for push even when the values written equal the sync baseline.
     */
    @Override
    public void setOldRot() {
        super.setOldRot();
        oldRotChanged = true;
    }

    @Override
    public void setDeltaMovement(Vec3 vec) {
        super.setDeltaMovement(vec);
        // The super constructor calls this before the session is assigned.
        if (session != null && session.batched) {
            deltaMovementChanged = true;
        }
    }

    /**
     * Passengers get one of two constant speeds depending on sprint. A flying player whose tracked
     * state carries no flying speed throws IllegalStateException. While session is still null
     * during construction, the vanilla speed is returned.
     */
    @Override
    protected float getFlyingSpeed() {
        if (session != null) {
            if (isPassenger()) {
                return isSprinting() ? constant$16() : constant$17();
            }
            if (getAbilities().flying && !session.context.entity.flight.hasFlyingSpeed()) {
                throw new IllegalStateException(constant$18());
            }
        }
        return super.getFlyingSpeed();
    }

    public boolean isCrouching() {
        return session.context.entity.crouching;
    }

    /**
     * With its own rotation, the interpolated yaw is returned, and a warning is raised under
     * STRICT when the rotation flag is set and partialTick differs from a constant. A
     * non-passenger gets the current yaw. A passenger gets the head yaw, its previous value, or
     * Mth.rotLerp between them; for example, rotLerp(0.5, 350, 10) gives 350 + 0.5 × 20 = 360.
     */
    @Override
    public float getViewYRot(float partialTick) {
        if (session.context.entity.rotationState().isOwnRotation()) {
            if (partialTick != constant$19() && rotFlagged && session.context.data.useMode == UseMode.STRICT) {
                session.warn(constant$20());
            }
            return getYRot(partialTick);
        }
        if (!isPassenger()) {
            return getYRot();
        }
        // One constant partial tick short-circuits to the current head yaw before any body-sync
        // warning.
        if (partialTick == constant$21()) {
            return getYHeadRot();
        }
        if (bodyRotSynced) {
            session.warn(constant$22());
        }
        // Another constant partial tick returns the previous head yaw unchanged, but only while
        // the head yaw still comes from the dedicated sync.
        if (partialTick == constant$23() && headRotSynced) {
            return yHeadRotO;
        }
        return Mth.rotLerp(partialTick, yHeadRotO, getYHeadRot());
    }

    /**
     * Without its own rotation, the pitch is the current value, with no interpolation and no
     * warning.
     */
    @Override
    public float getViewXRot(float partialTick) {
        if (!session.context.entity.rotationState().isOwnRotation()) {
            return getXRot();
        }
        if (partialTick != constant$24() && rotFlagged && session.context.data.useMode == UseMode.STRICT) {
            session.warn(constant$20());
        }
        return getXRot(partialTick);
    }

    public boolean isShiftKeyDown() {
        return session.context.data.shiftKeyDown;
    }

    /**
     * Secondary use follows the tracked shift key alone.
     */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /**
     * Only stacks carrying writable book content open anything, and the book is opened through the
     * item handler for the hand mapped to the packetevents enum.
     */
    public void openItemGui(ItemStack stack, InteractionHand hand) {
        if (!stack.has(DataComponents.WRITABLE_BOOK_CONTENT)) {
            return;
        }
        PlayerItemHandler itemHandler = session.context.itemHandler;
        itemHandler.openBook(hand == InteractionHand.MAIN_HAND
                ? com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND
                : com.github.retrooper.packetevents.protocol.player.InteractionHand.OFF_HAND);
    }

    /**
     * Each block-entity editor is opened by sending the item handler an edit packet with the
     * editor type and the block's integer coordinates.
     */
    public void openCommandBlock(CommandBlockEntity entity) {
        BlockEditType type = BlockEditType.COMMAND_BLOCK;
        BlockPos blockPos = entity.getBlockPos();
        session.context.itemHandler.openEditor(new OpenBlockEditPacket(type, blockPos.getX(), blockPos.getY(), blockPos.getZ()));
    }

    public void openStructureBlock(StructureBlockEntity entity) {
        BlockEditType type = BlockEditType.STRUCTURE_BLOCK;
        BlockPos blockPos = entity.getBlockPos();
        session.context.itemHandler.openEditor(new OpenBlockEditPacket(type, blockPos.getX(), blockPos.getY(), blockPos.getZ()));
    }

    public void openJigsawBlock(JigsawBlockEntity entity) {
        BlockEditType type = BlockEditType.JIGSAW_BLOCK;
        BlockPos blockPos = entity.getBlockPos();
        session.context.itemHandler.openEditor(new OpenBlockEditPacket(type, blockPos.getX(), blockPos.getY(), blockPos.getZ()));
    }

    public void openTestBlock(TestBlockEntity entity) {
        BlockEditType type = BlockEditType.TEST_BLOCK;
        BlockPos blockPos = entity.getBlockPos();
        session.context.itemHandler.openEditor(new OpenBlockEditPacket(type, blockPos.getX(), blockPos.getY(), blockPos.getZ()));
    }

    public void openTestInstanceBlock(TestInstanceBlockEntity entity) {
        BlockEditType type = BlockEditType.TEST_INSTANCE_BLOCK;
        BlockPos blockPos = entity.getBlockPos();
        session.context.itemHandler.openEditor(new OpenBlockEditPacket(type, blockPos.getX(), blockPos.getY(), blockPos.getZ()));
    }

    /**
     * The minecart command editor is identified by the minecart's entity id rather than a block
     * position.
     */
    public void openMinecartCommandBlock(MinecartCommandBlock block) {
        session.context.itemHandler.openEditor(new OpenMinecartCommandPacket(block.getId()));
    }

    /**
     * A level of 0 maps to no permissions; any other level goes through PermissionLevel.byId and
     * the level-based set.
     */
    public PermissionSet permissions() {
        int level = session.context.data.permissionLevel;
        if (level == 0) {
            return PermissionSet.NO_PERMISSIONS;
        }
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(level));
    }

    /**
     * Resolves its value once through the shared bootstrap handle and stores it in cell 3. If
     * resolution throws a LinkageError, that error is stored instead and rethrown on this call and
     * every later one. The cast unboxes the stored Integer.
     */
    private static int constant$2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 5880967217460560200L,
                        -79319486), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Looks up the static bootstrap method in Bootstrap and caches the handle in cell 1. A
     * reflective failure is turned into a matching LinkageError by Linkage.failure, and that error
     * is cached just like a LinkageError thrown directly.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap takes a lookup, a name, a target class, a long and an int, and returns Object;
     * Linkage.constant requires only that the first parameter is the lookup.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same lazy resolution as constant$2, stored in cell 5.
     */
    private static int constant$4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -4942165012705942230L,
                        -1249824511), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same lazy resolution, stored in cell 6.
     */
    private static int constant$5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -896836435393412435L,
                        -687757778), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same lazy resolution, stored in cell 8; pushToServer uses it as the index for reading the
     * shared flag.
     */
    private static int constant$7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -7813039705554076027L,
                        -1704752866), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Float value resolved once and stored in cell 9.
     */
    private static float constant$8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -3292376392834482457L,
                        2074378588), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Float value in cell 10; it serves as the lower health bound in clampHealth and as a
     * knockback bound in doAutoAttackOnTouch.
     */
    private static float constant$9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -7712889001758974505L,
                        -2036590032), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Float value resolved once and stored in cell 11.
     */
    private static float constant$10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 6178712308382858035L,
                        -1553098400), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Float value resolved once and stored in cell 12.
     */
    private static float constant$11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 8020946777065486858L,
                        2099411385), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Int value in cell 13, used as the initial capacity of the bubble-column effect list.
     */
    private static int constant$12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -2158277721276883071L,
                        -1128450598), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Int value in cell 14, used as the initial capacity of the honey effect list.
     */
    private static int constant$13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 8672974723665288446L,
                        -19256786), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Double value in cell 15, used as the lava-height threshold in isInLava.
     */
    private static double constant$14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class, 827104514802948805L,
                        2099411385), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * String resolved through the string bootstrap handle instead of the general one and stored in
     * cell 16.
     */
    private static String constant$15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class, "",
                        -69280024), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Like bootstrapHandle, but it caches the string bootstrap in cell 17.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, MethodHandles.lookup().findStatic(Bootstrap.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(17, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The string bootstrap takes a lookup, a name, a class, a String and an int, and returns
     * String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Float value in cell 18, the passenger flying speed used while sprinting.
     */
    private static float constant$16() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -5638674383190857605L,
                        600315639), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Float value in cell 19, the passenger flying speed used when not sprinting.
     */
    private static float constant$17() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -7372157032868934492L,
                        568690616), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Message for the IllegalStateException thrown by getFlyingSpeed, stored in cell 20.
     */
    private static String constant$18() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1497592659), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Float value in cell 21, compared against partialTick in getViewYRot before warning.
     */
    private static float constant$19() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 6320663765733019513L,
                        227742384), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Warning text in cell 22, shared by getViewYRot and getViewXRot.
     */
    private static String constant$20() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class, "",
                        -1412155341), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Float value in cell 23, the partial tick at which a passenger's view yaw is the current head
     * yaw.
     */
    private static float constant$21() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 4053334915389930017L,
                        751117878), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Warning text in cell 24, raised when a passenger's view yaw is read while the body yaw is
     * synced.
     */
    private static String constant$22() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        "", 1789054060), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Float value in cell 25, the partial tick at which a head-synced passenger gets the previous
     * head yaw.
     */
    private static float constant$23() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -7844677645888062027L,
                        62378731), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Float value in cell 26, compared against partialTick in getViewXRot before warning.
     */
    private static float constant$24() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 3079201398540427515L,
                        -1959925481), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (float) linked.get();
    }

    // Lazily resolved constants, one cell per constant or bootstrap handle.
    private static final class Linkage {
        /**
         * Twenty-seven slots, addressed by fixed indices in the helpers above, with indices 1 and
         * 17 holding the two bootstrap handles; a slot stays null until first resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(27);
        /**
         * In each entry either the value is meaningful or the error is non-null; get checks the
         * error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever entry was stored first. When two threads race, both then
         * read back and use the same stored entry, whether it holds a value or an error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every call, so a constant that failed once keeps failing
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and accepts the result only if it is a CallSite whose target type
         * equals the third argument. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. It invokes the
         * bootstrap and passes the result through an identity handle for the requested class, so
         * the result is checked against that type, for instance unboxed to int for int.class.
         * Errors propagate, and anything else is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The new error's cause is the original
         * cause, or the exception itself when there is no cause.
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
         * The unchecked cast to the type parameter lets any throwable, checked ones included, be
         * thrown without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
