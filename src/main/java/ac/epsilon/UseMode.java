package ac.epsilon;

/** How item use follows the player's input. */
public enum UseMode {
    INPUT_START, INPUT_RELEASE, STRICT
}
