package epsilon.world.client;

/** The verdict of a suffocation scan: not decidable here, free, or colliding. */
enum CollisionResult {
    UNKNOWN, FREE, COLLIDES
}
