package ac.epsilon;

/** Marker for read views of fluid collisions. */
public interface FluidView {
}
