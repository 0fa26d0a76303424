/*
 * Level base whose relative tick speed comes from converting the tick rate manager's current tick
 * rate with TickRateMath.
 */
package epsilon.world.client;

import ac.epsilon.TickRateMath;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WritableLevelData;

abstract class TickScaledLevel extends Level {

    TickScaledLevel(WritableLevelData data, ResourceKey key, RegistryAccess access,
                    Holder holder, boolean isClientSide, boolean isDebug, long biomeZoomSeed,
                    int maxChainedNeighborUpdates) {
        // Every argument is passed to Level unchanged.
        super(data, key, access, holder, isClientSide, isDebug, biomeZoomSeed, maxChainedNeighborUpdates);
    }

    @Override
    public float getRelativeTickSpeed() {
        // Computed on every call, so a tick rate change shows up at once.
        return TickRateMath.toRelativeTickSpeed(tickRateManager().tickrate());
    }
}
