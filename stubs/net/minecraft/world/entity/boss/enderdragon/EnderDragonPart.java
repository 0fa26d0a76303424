// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EnderDragonPart extends Entity {
    public EnderDragonPart(Level level) {
        super(null, level);
    }
}
