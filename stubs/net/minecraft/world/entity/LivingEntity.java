// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class LivingEntity extends Entity {
    /** Stand-in: the bed block is not read, so no orientation. */
    public net.minecraft.core.Direction getBedOrientation() {
        return null;
    }

    public int damageCooldownTime;
    private final Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
    private Optional<BlockPos> sleepingPos = Optional.empty();
    private SwingDescription currentSwing;

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public Optional<BlockPos> getSleepingPos() {
        return sleepingPos;
    }

    public void stopSleeping() {
        sleepingPos = Optional.empty();
    }

    /** Stand-in: the scale attribute is not applied, so 1. */
    public float getScale() {
        return 1.0F;
    }

    /** The swing in progress, or null. */
    public SwingDescription getCurrentSwing() {
        return currentSwing;
    }

    /** Stand-in: the swing animation is not rebuilt. */
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean sendToSwingingEntity) {
    }

    /** The state of the arm swing. */
    public static class SwingState {
        /** Stand-in: advancing the swing is not rebuilt. */
        public void tick() {
        }
    }

    /** Which hand swings, how, and for how many ticks. */
    public record SwingDescription(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, int durationTicks) {
    }
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected int autoSpinAttackTicks;
    protected float autoSpinAttackDmg;
    protected ItemStack autoSpinAttackItemStack;
    protected int attackStrengthTicker;
    protected boolean jumping;
    private float health;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private final AttributeMap attributes = new AttributeMap();

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getHealth() {
        return health;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttributes().getBaseValue(attribute);
    }

    protected void checkAutoSpinAttack(AABB before, AABB after) {
    }

    protected void doAutoAttackOnTouch(LivingEntity target) {
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public void startUsingItem(InteractionHand hand) {
        usedHand = hand;
        useItem = getItemInHand(hand);
    }

    public void releaseUsingItem() {
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    protected void updateUsingItem(ItemStack stack) {
    }

    /** Stand-in: held items are not modelled here. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    protected float getFlyingSpeed() {
        return 0.0F;
    }

    public boolean isFallFlying() {
        return false;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }
    public float xxa;
    public float yya;
    public float zza;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private boolean discardFriction;

    public boolean shouldDiscardFriction() {
        return discardFriction;
    }

    public void setDiscardFriction(boolean discardFriction) {
        this.discardFriction = discardFriction;
    }

    private Optional<BlockPos> lastClimbablePos = Optional.empty();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        activeEffects.put(effect.getEffect(), effect);
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect);
    }

    /** Stand-in: climbable blocks are not modelled here. */
    public boolean onClimbable() {
        return false;
    }

    public Optional<BlockPos> getLastClimbablePos() {
        return lastClimbablePos;
    }
}
