package ac.epsilon;

/** Builds the digest of a tag load from its values and its step count. */
public final class DigestBuilder {
    private long digest;
    private long ticks;

    /** Adds one value to the digest. */
    public void add(long value) {
        digest = digest * 31 + value;
    }

    /** Counts one step. */
    public void tick() {
        ticks++;
    }

    /** Returns the digest so far; it may be called again. */
    public TagLoader finish() {
        return new TagLoader(digest * 31 + ticks);
    }
}
