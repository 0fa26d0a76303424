// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;

public abstract class EnderDragon extends Mob {
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();
    private final EnderDragonPart[] subEntities = new EnderDragonPart[0];
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager();

    protected EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }
}
