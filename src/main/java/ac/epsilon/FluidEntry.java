package ac.epsilon;

/** One fluid an entity touches: the fluid id, its height and whether it is flowing. */
public record FluidEntry(int fluidId, double height, boolean flowing) {
}
