// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;

/** A dragon phase kind; each new kind takes the next id. */
public class EnderDragonPhase<T extends DragonPhaseInstance> {
    private static final List<EnderDragonPhase<?>> PHASES = new ArrayList<>();
    private final int id;

    public EnderDragonPhase() {
        this.id = PHASES.size();
        PHASES.add(this);
    }

    public static EnderDragonPhase<?> getById(int id) {
        return PHASES.get(id);
    }

    public int getId() {
        return id;
    }
}
