// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only the members this project calls.
package net.minecraft.sounds;

/** A registered sound. */
public class SoundEvent {
}
