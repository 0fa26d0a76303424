// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

/** A named block-state property. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
