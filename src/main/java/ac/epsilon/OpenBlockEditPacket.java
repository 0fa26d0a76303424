package ac.epsilon;

/** The client opened the edit screen of the block at x, y, z. */
public record OpenBlockEditPacket(BlockEditType type, int x, int y, int z) {
}
