// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only the members this project calls.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Strategy<T> strategy;

    public PalettedContainer(Strategy<T> strategy) {
        this.strategy = strategy;
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(strategy);
    }
}
