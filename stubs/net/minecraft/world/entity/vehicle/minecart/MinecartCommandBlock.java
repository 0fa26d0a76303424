// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock: only the members this project calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class MinecartCommandBlock extends Entity {
    protected MinecartCommandBlock(EntityType<?> type, Level level) {
        super(type, level);
    }
}
