// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData: only the members this project calls.
package net.minecraft.world.level.storage;

public interface WritableLevelData {
    void setRaining(boolean raining);
}
