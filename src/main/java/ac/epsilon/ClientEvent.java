package ac.epsilon;

/** An event of one client sequence, applied to the replica world. */
public interface ClientEvent extends Packet {
    /** The client sequence this event belongs to. */
    int sequenceId();
}
