// Stand-in for Minecraft's net.minecraft.world.level.block.entity.JigsawBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class JigsawBlockEntity extends BlockEntity {
}
