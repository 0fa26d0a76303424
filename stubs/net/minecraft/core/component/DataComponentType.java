// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only the members this project calls.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
