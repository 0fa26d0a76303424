package ac.epsilon;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/** One player's persistent entity list; withEntity returns a new instance. */
public interface EntityTracker2 {
    /** A tracker for a client holder, which has no entity-type filter. */
    static EntityTracker2 create(EntityTracker owner, int entityId, UUID uuid) {
        return owner.createTracker(entityId, uuid, name -> true);
    }

    /** The viewers of the player; {@code callback} may be null. */
    List viewers(EntityTracker owner, ClientCallback callback, Predicate<String> filter);

    EntityTracker2 withEntity(int id, UUID uuid);

    boolean containsId(int id);

    /** The id of the entity with this UUID, or null when unknown. */
    Integer idOf(UUID uuid);

    List<Integer> entityIds();

    List trackedIds();

    List<UUID> uuids();

    /** The lookup count recorded when this tracker was rebuilt. */
    int trackerSlot();
}
