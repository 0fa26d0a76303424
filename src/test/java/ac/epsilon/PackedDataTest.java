package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** Packed entity data compares by its bytes alone. */
class PackedDataTest {

    @Test
    void equalByBytesIgnoringTheCacheSlot() {
        PackedData cached = new PackedData(new byte[] {1, 2, 3});
        cached.setCachedContent(new RegistryState() {
        });
        PackedData fresh = new PackedData(new byte[] {1, 2, 3});
        assertEquals(cached, fresh);
        assertEquals(cached.hashCode(), fresh.hashCode());
        assertNotEquals(cached, new PackedData(new byte[] {1, 2, 4}));
    }
}
