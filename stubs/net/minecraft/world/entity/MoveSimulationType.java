// Stand-in for Minecraft's net.minecraft.world.entity.MoveSimulationType: only the members this project calls.
package net.minecraft.world.entity;

/** Which side simulates an entity's moves. */
public enum MoveSimulationType {
    SERVER_AND_CLIENT
}
