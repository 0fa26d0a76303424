package ac.epsilon;

/** Opaque collision context that a move runs against. */
public interface MoveContext {
}
