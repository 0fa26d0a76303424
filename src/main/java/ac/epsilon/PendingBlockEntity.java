package ac.epsilon;

import java.util.Arrays;
import java.util.Objects;

/** A block entity of a stored chunk column: its type key and its NBT bytes. */
public record PendingBlockEntity(String typeId, byte[] nbt) {
    @Override
    public boolean equals(Object o) {
        return o instanceof PendingBlockEntity other
                && Objects.equals(typeId, other.typeId)
                && Arrays.equals(nbt, other.nbt);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(typeId) + Arrays.hashCode(nbt);
    }
}
