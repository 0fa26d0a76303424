// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO: only the members this project calls.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    PalettedContainer<T> recreate();
}
