// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the members this project calls.
package net.minecraft.world.entity.player;

import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
    }
    protected static final Map<Pose, EntityDimensions> POSES = Map.of();
    public static final EntityDimensions STANDING_DIMENSIONS =
            new EntityDimensions(0.0F, 0.0F, 0.0F, EntityAttachments.builder().build(0.0F, 0.0F), false);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public void resetOnlyAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public float getCurrentItemAttackStrengthDelay() {
        return 0.0F;
    }

    private final GameProfile gameProfile;

    public Player(Level level, GameProfile gameProfile) {
        super(null, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
