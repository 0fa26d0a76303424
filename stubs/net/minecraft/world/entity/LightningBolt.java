// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public long seed;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }
}
