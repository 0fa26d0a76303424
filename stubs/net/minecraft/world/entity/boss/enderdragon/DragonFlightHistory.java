// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon;

/** The dragon's recent heights and yaws; the project reaches its fields by handle. */
public class DragonFlightHistory {
    public record Sample(double y, float yRot) {
    }
}
