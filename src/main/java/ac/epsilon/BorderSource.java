package ac.epsilon;

/** The world-border values the client knows. */
public interface BorderSource {
    double centerX();

    double centerZ();

    int maxSize();

    /** Returns the border size at the given point between the previous and the current tick. */
    double sizeAt(float partialTick);
}
