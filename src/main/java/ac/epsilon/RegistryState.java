package ac.epsilon;

/** Marks the decoded registry content cached on packed entity data. */
public interface RegistryState {
}
