// Stand-in for Minecraft's net.minecraft.core.component.DataComponentInitializers: only the members this project calls.
package net.minecraft.core.component;

/** The default components of registry entries; the project reads it through a method handle. */
public class DataComponentInitializers {
}
