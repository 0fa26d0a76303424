package epsilon.world.client;

import ac.epsilon.BlockStateSource;
import ac.epsilon.ClientCallback;

/** Summary view of a stored chunk section, used by the collision pre-scan. */
interface RawSection {
    boolean isEmpty();

    /** Whether blocks matching {@code mask} occupy the given section-local box (bounds inclusive). */
    boolean isOccluded(BlockStateSource source, int mask, int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                       ClientCallback callback);

    /** The section's summary flags under {@code source}. */
    int computeFlags(BlockStateSource source);
}
