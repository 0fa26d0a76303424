package ac.epsilon;

import java.lang.invoke.MethodHandles;

/**
 * Stand-in for the bootstrap that resolves the hidden constants. It decodes nothing: every
 * request is refused with an exception that names what was asked for.
 */
public final class BootstrapHost {
    private BootstrapHost() {
    }

    public static Object a(MethodHandles.Lookup lookup, String name, Class<?> type, long key, int salt) {
        throw refused(lookup, name, type);
    }

    public static String a(MethodHandles.Lookup lookup, String name, Class<?> type, String key, int salt) {
        throw refused(lookup, name, type);
    }

    static UnsupportedOperationException refused(MethodHandles.Lookup lookup, String name, Class<?> type) {
        return new UnsupportedOperationException("hidden constant refused: " + type.getName() + " " + name
                + " for " + lookup.lookupClass().getName() + " (the bootstrap is a stand-in that decodes nothing)");
    }
}
