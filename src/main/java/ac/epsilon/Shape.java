package ac.epsilon;

/** The tag-state identity a pooled session is keyed by. */
public interface Shape {
    /** Returns the canonical shape, compared by identity; null for the all-vanilla shape. */
    Shape getSelf();
}
