package ac.epsilon;

/** The block whose edit screen the client opens. */
public enum BlockEditType {
    COMMAND_BLOCK, STRUCTURE_BLOCK, JIGSAW_BLOCK, TEST_BLOCK, TEST_INSTANCE_BLOCK
}
