// Stand-in for Minecraft's net.minecraft.server.packs.VanillaPackResources: only the members this project calls.
package net.minecraft.server.packs;

/** The built-in pack. */
public class VanillaPackResources implements PackResources {
    /** Returns the pack with all its resources. */
    public PackResources fullResources() {
        return this;
    }
}
