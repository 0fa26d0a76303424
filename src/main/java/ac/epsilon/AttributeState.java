package ac.epsilon;

/** Opaque checkpoint of an AttributeMap. */
public interface AttributeState {
}
