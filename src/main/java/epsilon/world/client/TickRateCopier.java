/*
 * Mirrors a TickRateMath snapshot into the vanilla TickRateManager by writing its inherited fields
 * directly. The values stay as of the last copyFrom call.
 */
package epsilon.world.client;

import ac.epsilon.TickRateMath;

import net.minecraft.world.TickRateManager;

/** Copies the tick-rate state directly into the inherited fields. */
final class TickRateCopier extends TickRateManager {
    final void copyFrom(TickRateMath tr) {
        tickrate = tr.getTickRate();
        nanosecondsPerTick = tr.getNanosecondsPerTick();
        isFrozen = tr.isFrozen();
        frozenTicksToRun = tr.getFrozenTicksToRun();
        runGameElements = tr.shouldRunGameElements();
    }
}
