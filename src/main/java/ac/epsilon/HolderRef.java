package ac.epsilon;

import java.util.UUID;

/** A reference to an entity by UUID with its timestamp. */
public record HolderRef(UUID uuid, long timestamp) {
}
