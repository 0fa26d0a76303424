/*
 * Holds the world border inputs that ClientWorldState compares to decide when to rebuild.
 */
package epsilon.world.client;

record BorderSettings(
        double centerX, double centerZ,
        int absoluteMaxSize,
        double size
) {
}
