package ac.epsilon;

/** A value that can be turned into a plain serialized form. */
public interface CachedModifier {
    Object serialize();
}
