// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CommandBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class CommandBlockEntity extends BlockEntity {
}
