package ac.epsilon;

/** Holds the tag-state shape of the session running on the current thread. */
public final class ClientState {
    private static final ThreadLocal<Shape> CURRENT = new ThreadLocal<>();

    private ClientState() {
    }

    /** Returns the shape of the session bound on this thread, or null when none is bound. */
    public static Shape currentShape() {
        return CURRENT.get();
    }

    /** Sets the shape of the session bound on this thread; null clears it. */
    public static void setCurrentShape(Shape shape) {
        if (shape == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(shape);
        }
    }
}
