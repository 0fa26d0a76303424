// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: only the members this project calls.
package net.minecraft.server.packs;

/** The resources of one pack. */
public interface PackResources {
}
