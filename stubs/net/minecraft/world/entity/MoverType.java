// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: only the members this project calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;

    /** Whether both sides simulate this kind of move: the entity's own and the player's moves. */
    public boolean isServerAndClientSimulated() {
        return this == SELF || this == PLAYER;
    }
}
