// Stand-in for Minecraft's net.minecraft.world.entity.animal.nautilus.AbstractNautilus: only the members this project calls.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractNautilus extends Mob {
    protected AbstractNautilus(EntityType<? extends AbstractNautilus> type, Level level) {
        super(type, level);
    }
}
