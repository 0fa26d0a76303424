package ac.epsilon;

/** Thrown when a block read lands on an overridden position whose real state is uncertain. */
public final class BlockOutOfRangeException extends RuntimeException {
    /** @param packedPos the position, packed as by {@link TickRateMath#pack} */
    public BlockOutOfRangeException(long packedPos) {
        super(Long.toString(packedPos));
    }
}
