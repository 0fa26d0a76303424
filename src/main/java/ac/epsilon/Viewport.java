package ac.epsilon;

/** The client's current view, which carries the tag-state shape it was made under. */
public interface Viewport {
    /** Returns the tag-state shape of this view. */
    Shape shape();
}
