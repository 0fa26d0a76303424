package ac.epsilon;

/** Receives the packets sent to one client. */
public interface PacketListener {
    /** Applies one packet. */
    void handle(Packet packet);
}
