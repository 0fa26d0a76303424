// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only the members this project calls.
package net.minecraft.nbt;

public class CompoundTag {
}
