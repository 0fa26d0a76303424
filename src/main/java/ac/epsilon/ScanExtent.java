package ac.epsilon;

/** How far a block-collision scan must look after the section pre-scan. */
public enum ScanExtent {
    /** Nothing in range can collide. */
    NONE,
    /** Only the interior needs a scan; the outer border layer is skipped. */
    INTERIOR,
    /** The padded ring is scanned too. */
    FULL
}
