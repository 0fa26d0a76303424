package ac.epsilon.client;

/** Answers whether a value's class overrides one method of a target type, cached per class. */
public final class HierarchyOwner {
    private final HierarchyMethodCache cache;

    public HierarchyOwner(Class<?> targetType, String methodName, Class<?>... parameterTypes) {
        this.cache = new HierarchyMethodCache(this, targetType, methodName, parameterTypes);
    }

    public boolean matches(Object value) {
        return this.cache.get(value.getClass());
    }
}
