// Stand-in for Minecraft's net.minecraft.world.level.block.entity.StructureBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class StructureBlockEntity extends BlockEntity {
}
