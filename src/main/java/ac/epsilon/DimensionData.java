package ac.epsilon;

/** The client's dimension: its name, its type's name and its build height. */
public record DimensionData(String name, String typeName, int minY, int height, boolean isDebug) {
}
