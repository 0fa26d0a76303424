package ac.epsilon;

/** A digging action. */
public enum Digging {
    START, FINISH, INSTANT, CANCEL
}
