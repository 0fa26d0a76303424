// Stand-in for Minecraft's net.minecraft.world.entity.Interaction: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
    }
}
