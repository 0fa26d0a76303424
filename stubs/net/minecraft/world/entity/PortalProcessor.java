// Stand-in for Minecraft's net.minecraft.world.entity.PortalProcessor: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Portal;

public class PortalProcessor {
    private final Portal portal;
    private final BlockPos entryPosition;
    public boolean insidePortalThisTick = true;

    public PortalProcessor(Portal portal, BlockPos entryPosition) {
        this.portal = portal;
        this.entryPosition = entryPosition;
    }

    public boolean isInsidePortalThisTick() {
        return insidePortalThisTick;
    }

    public Portal.Transition getPortalLocalTransition() {
        return portal.getLocalTransition();
    }
}
