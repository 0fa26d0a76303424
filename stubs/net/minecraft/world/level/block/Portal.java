// Stand-in for Minecraft's net.minecraft.world.level.block.Portal: only the members this project calls.
package net.minecraft.world.level.block;

public interface Portal {
    default Transition getLocalTransition() {
        return Transition.NONE;
    }

    enum Transition {
        CONFUSION, NONE
    }
}
