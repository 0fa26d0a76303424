package ac.epsilon.client;

/**
 * Hook configuration read by the entity and block checks. The server side sets these fields
 * before the first check runs.
 */
public final class ClientHooks {
    public static boolean specialDefault;
    public static HierarchyOwner specialCheck;
    public static HierarchyOwner ignoredCheck;
    public static HierarchyOwner trackedCheck;
    public static HierarchyOwner supportBlocks;
    public static HierarchyOwner hazardBlocks;
    public static HierarchyOwner hazardFluids;

    private ClientHooks() {
    }

    /** True when the type itself declares the method. */
    static boolean matches(Class<?> type, String methodName, Class<?>[] parameterTypes) {
        try {
            type.getDeclaredMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
