package ac.epsilon;

/** Which of the two fluids comes first in an entity's fluid map. */
public enum FluidOrder {
    WATER_FIRST,
    LAVA_FIRST
}
