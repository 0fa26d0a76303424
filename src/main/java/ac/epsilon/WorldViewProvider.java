package ac.epsilon;

/** Creates views of the client world. */
public interface WorldViewProvider {
    /** Returns a new view of the client world. */
    WorldView createView();
}
