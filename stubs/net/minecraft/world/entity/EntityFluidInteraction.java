// Stand-in for Minecraft's net.minecraft.world.entity.EntityFluidInteraction: only the members this project calls.
package net.minecraft.world.entity;

/** The fluids an entity touches; the project reaches its fields by handle. */
public class EntityFluidInteraction {
}
