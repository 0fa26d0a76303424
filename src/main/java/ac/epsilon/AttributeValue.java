package ac.epsilon;

/** A base value for one attribute. */
public record AttributeValue(AttributeType id, double value) {
}
