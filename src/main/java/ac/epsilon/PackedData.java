package ac.epsilon;

import java.util.Arrays;

/** Packed synched entity data, with a slot caching its decoded content; equal when the bytes are equal. */
public final class PackedData {
    private final byte[] bytes;
    private RegistryState cachedContent;

    public PackedData(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Returns the stored array as is. */
    public byte[] bytes() {
        return bytes;
    }

    public RegistryState cachedContent() {
        return cachedContent;
    }

    public void setCachedContent(RegistryState cachedContent) {
        this.cachedContent = cachedContent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackedData other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
