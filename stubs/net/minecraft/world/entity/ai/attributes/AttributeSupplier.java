// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
