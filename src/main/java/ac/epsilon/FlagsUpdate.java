package ac.epsilon;

/** The shared-flags byte. */
public record FlagsUpdate(byte flags) implements EntityUpdate {
}
