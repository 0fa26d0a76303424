// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart: only the members this project calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends Entity {
    private MinecartBehavior behavior;

    protected AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
        super(type, level);
    }

    /** Stand-in: the experimental movement feature is not modelled, so it is off. */
    public static boolean useExperimentalMovement(Level level) {
        return false;
    }

    public MinecartBehavior getBehavior() {
        return behavior;
    }
}
