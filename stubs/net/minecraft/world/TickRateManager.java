// Stand-in for Minecraft's net.minecraft.world.TickRateManager: only the members this project calls.
package net.minecraft.world;

public class TickRateManager {
    protected float tickrate;
    protected long nanosecondsPerTick;
    protected boolean isFrozen;
    protected int frozenTicksToRun;
    protected boolean runGameElements;

    public float tickrate() {
        return tickrate;
    }
}
