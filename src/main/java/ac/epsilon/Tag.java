package ac.epsilon;

/** The world-rules tag of an action. */
public enum Tag {
    ALLOWED, BLOCKED
}
