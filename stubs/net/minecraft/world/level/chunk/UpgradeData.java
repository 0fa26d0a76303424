// Stand-in for Minecraft's net.minecraft.world.level.chunk.UpgradeData: only the members this project calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
