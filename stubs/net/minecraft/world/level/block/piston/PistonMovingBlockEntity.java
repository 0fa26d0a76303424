// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.entity.BlockEntity;

public class PistonMovingBlockEntity extends BlockEntity {
}
