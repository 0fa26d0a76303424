// Stand-in for Minecraft's net.minecraft.world.item.SwingAnimationType: only the members this project calls.
package net.minecraft.world.item;

/** The kind of an arm swing; callers convert by name, and no constant is modelled here. */
public enum SwingAnimationType {
}
