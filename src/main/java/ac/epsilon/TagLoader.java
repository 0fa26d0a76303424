package ac.epsilon;

/** The finished digest of one tag load; equal loads give equal values. */
public record TagLoader(long digest) {
}
