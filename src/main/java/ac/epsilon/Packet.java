package ac.epsilon;

/** A packet sent to the client, as applied to its replica world. */
public interface Packet {
}
