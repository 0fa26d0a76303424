package ac.epsilon;

/** A view of the client world, as handed out by a {@link WorldViewProvider}. */
public interface WorldView {
}
