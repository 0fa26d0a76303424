// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final BlockState defaultState;

    public Block() {
        this.defaultState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public static BlockState stateById(int id) {
        return BLOCK_STATE_REGISTRY.byId(id);
    }

    public static int getId(BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** Marks an int parameter that holds block update flags. */
    public @interface UpdateFlags {
    }
}
