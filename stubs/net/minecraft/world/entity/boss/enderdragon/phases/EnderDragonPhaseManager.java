// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.HashMap;
import java.util.Map;

public class EnderDragonPhaseManager {
    private final Map<EnderDragonPhase<?>, DragonPhaseInstance> phases = new HashMap<>();
    private DragonPhaseInstance currentPhase;

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }

    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) {
        return (T) phases.get(phase);
    }
}
