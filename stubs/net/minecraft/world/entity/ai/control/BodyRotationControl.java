// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.BodyRotationControl: only the members this project calls.
package net.minecraft.world.entity.ai.control;

/** A mob's body-turn controller; the project reaches its fields by handle. */
public class BodyRotationControl {
}
