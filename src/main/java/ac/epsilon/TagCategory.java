package ac.epsilon;

/** Block tag categories a section can be asked about; no category is named yet. */
public enum TagCategory {
}
