package ac.epsilon;

/** The client opened the edit screen of a command block minecart. */
public record OpenMinecartCommandPacket(int entityId) {
}
