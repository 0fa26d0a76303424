package ac.epsilon;

/** The per-client-version context; implemented by the server side. */
public interface RegistryContext {
    /** Whether a new interpolation target is applied before the first step. */
    boolean interpolateFirst();

    /** Whether this client smooths interpolation steps. */
    boolean smoothInterpolation();

    /** Returns this client's interpolation settings. */
    InterpolationSettings interpolationSettings();
}
