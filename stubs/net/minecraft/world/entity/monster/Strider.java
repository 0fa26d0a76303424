// Stand-in for Minecraft's net.minecraft.world.entity.monster.Strider: only the members this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Strider extends Mob {
    protected Strider(EntityType<? extends Strider> type, Level level) {
        super(type, level);
    }
}
