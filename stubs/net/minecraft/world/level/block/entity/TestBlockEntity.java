// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TestBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class TestBlockEntity extends BlockEntity {
}
