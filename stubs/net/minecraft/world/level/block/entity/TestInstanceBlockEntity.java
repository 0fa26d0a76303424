// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TestInstanceBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class TestInstanceBlockEntity extends BlockEntity {
}
