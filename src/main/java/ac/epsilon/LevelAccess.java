package ac.epsilon;

/** The level a fluid collision view was taken from; only stored and returned. */
public interface LevelAccess {
}
