package epsilon.world.client;

/** The options of one block-collision query. */
final class CollisionQuery {
    /** Block flags that abort the fast scan. */
    int abortMask;
    /** Whether only restricted blocks count. */
    boolean restricted;
}
