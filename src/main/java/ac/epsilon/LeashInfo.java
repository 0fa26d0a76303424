package ac.epsilon;

/** A leash: the holder's id and the nullable entity handle of the holder. */
public record LeashInfo(int holderId, Integer holder) {
}
