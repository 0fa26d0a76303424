// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only the members this project calls.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block NETHER_PORTAL = new Block();
    public static final Block HONEY_BLOCK = new Block();
    public static final Block AIR = new Block();
    public static final Block BARRIER = new Block();
    public static final Block LADDER = new LadderBlock();

    private Blocks() {
    }
}
