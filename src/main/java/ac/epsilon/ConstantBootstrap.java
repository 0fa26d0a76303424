package ac.epsilon;

/**
 * Stand-in bootstrap like {@link BootstrapHost}. Its callers look it up under the empty name only,
 * which no Java method can have, so every request is refused at look-up and nothing is decoded.
 */
public final class ConstantBootstrap {
    private ConstantBootstrap() {
    }
}
