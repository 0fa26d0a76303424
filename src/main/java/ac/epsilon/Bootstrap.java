package ac.epsilon;

import java.lang.invoke.MethodHandles;

/** Stand-in bootstrap like {@link BootstrapHost}: it decodes nothing and refuses every request. */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static Object a(MethodHandles.Lookup lookup, String name, Class<?> type, long key, int salt) {
        throw BootstrapHost.refused(lookup, name, type);
    }
}
