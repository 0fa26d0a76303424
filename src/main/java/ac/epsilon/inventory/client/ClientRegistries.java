package ac.epsilon.inventory.client;

import ac.epsilon.RegistryContext;

/** Holds the registry context under which new tag states are created. */
public final class ClientRegistries {
    private static volatile RegistryContext context;

    private ClientRegistries() {
    }

    static RegistryContext context() {
        return context;
    }

    /** Sets the context that later tag states are created under. */
    public static void setContext(RegistryContext context) {
        ClientRegistries.context = context;
    }
}
