package ac.epsilon;

import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Immutable per-state flag table, indexed by global block-state id. Instances are cache keys by
 * identity, so every {@link #of} and {@link #with} returns a new object.
 */
public final class BlockStateSource {
    private final int[] flags;

    private BlockStateSource(int[] flags) {
        this.flags = flags;
    }

    /** The table for the built-in tags of every block state (ids are global, so registries are not read). */
    public static BlockStateSource of(RegistryContext registries) {
        int[] flags = new int[Block.BLOCK_STATE_REGISTRY.size()];
        for (int id = 0; id < flags.length; id++) {
            flags[id] = entryOf(Block.stateById(id), null);
        }
        return new BlockStateSource(flags);
    }

    /** A copy in which every state with a non-null tag set gets its entry recomputed from that set. */
    public BlockStateSource with(IntFunction<Set<TagKey<?>>> tagOverrides) {
        int[] next = flags.clone();
        for (int id = 0; id < next.length; id++) {
            Set<TagKey<?>> tags = tagOverrides.apply(id);
            if (tags != null) {
                next[id] = entryOf(Block.stateById(id), tags);
            }
        }
        return new BlockStateSource(next);
    }

    public int flags(int stateId) {
        return flags[stateId];
    }

    public boolean hasFlag(int stateId, int mask) {
        return (flags(stateId) & mask) != 0;
    }

    public BlockState stateAt(int stateId) {
        return Block.stateById(stateId);
    }

    /** Whether the state's collision shape is the full cube. */
    public boolean isCollidable(BlockState state) {
        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * The flag entry of one state, from {@code tags} or, when null, the state's own tags. Open: the
     * callers test entries only with hidden masks, so which bit stands for which block property is
     * not known and is not guessed here; the entry is refused until it is.
     */
    private static int entryOf(BlockState state, Set<TagKey<?>> tags) {
        throw new UnsupportedOperationException("BlockStateSource flag layout is open: the callers' masks are hidden");
    }
}
