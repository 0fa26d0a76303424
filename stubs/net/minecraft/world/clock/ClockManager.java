// Stand-in for Minecraft's net.minecraft.world.clock.ClockManager: only the members this project calls.
package net.minecraft.world.clock;

import net.minecraft.client.ClientClockManager;
import net.minecraft.core.Holder;

/** Hands out the clock instance of a registered clock. */
@FunctionalInterface
public interface ClockManager {
    ClientClockManager.ClientClockInstance instanceFor(Holder<?> clock);
}
