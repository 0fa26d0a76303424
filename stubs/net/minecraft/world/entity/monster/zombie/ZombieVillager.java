// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager: only the members this project calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.level.Level;

public abstract class ZombieVillager extends Mob {
    private VillagerData villagerData = new VillagerData(null);

    protected ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }
}
