// Stand-in for Minecraft's net.minecraft.core.HolderOwner: only the members this project calls.
package net.minecraft.core;

/** The owner a registry holder belongs to. */
public interface HolderOwner<T> {
}
