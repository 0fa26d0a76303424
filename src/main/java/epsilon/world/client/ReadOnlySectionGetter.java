/*
 * A SectionBlockGetter over the column and its optional synthetic-block visitor that refuses
 * block-entity lookups, throwing ReadOnlyChunk's shared UnsupportedOperationException.
 */
package epsilon.world.client;

import ac.epsilon.BlockVisitor;
import ac.epsilon.ChunkColumn;
import ac.epsilon.DimensionData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

class ReadOnlySectionGetter extends SectionBlockGetter {
    ReadOnlySectionGetter(
            ReadOnlyChunk chunk,
            DimensionData dimension,
            ChunkColumn column,
            BlockVisitor syntheticBlocks
    ) {
        super(
                dimension,
                column,
                syntheticBlocks
        );
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos position) {
        throw ReadOnlyChunk.unsupported();
    }
}
