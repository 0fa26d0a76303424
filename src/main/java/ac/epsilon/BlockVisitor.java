package ac.epsilon;

/**
 * The overridden block positions (packed position -> block-state id) whose real state is uncertain.
 * Any read that lands on one aborts with {@link BlockOutOfRangeException}. Positions are packed
 * with {@link TickRateMath#pack}.
 */
public interface BlockVisitor {
    /** Throws if {@code v} is non-null and holds an override at x, y, z. */
    static void visit(BlockVisitor v, int x, int y, int z) {
        if (v != null) {
            long p = TickRateMath.pack(x, y, z);
            if (v.contains(p)) {
                throw new BlockOutOfRangeException(p);
            }
        }
    }

    /** Whether an override lies at the packed position. */
    boolean contains(long packedPos);

    /** The block-state id of the override at the packed position. */
    int getState(long packedPos);

    /** Whether any override lies in the box (all bounds inclusive). */
    boolean containsAny(int minX, int maxX, int minY, int maxY, int minZ, int maxZ);

    /** Whether any override lies in the chunk column chunkX, chunkZ. */
    boolean containsAnyInChunk(int chunkX, int chunkZ);

    /** Whether any override lies in the block column x, z. */
    boolean isBlocking(int x, int z);

    /** The packed position of the highest override in the block column x, z. */
    long describe(int x, int z);
}
