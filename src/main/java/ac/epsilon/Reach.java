package ac.epsilon;

/** What a reach check hit. */
public enum Reach {
    BLOCK, MISS, ENTITY
}
