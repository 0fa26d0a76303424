/*
 * Answers, once per class through ClassValue, whether that class or an ancestor below targetType
 * satisfies ClientHooks.matches for one method name and parameter list.
 */
package ac.epsilon.client;

class HierarchyMethodCache extends ClassValue<Boolean> {
    final Class targetType;
    final String methodName;
    final Class[] parameterTypes;

    HierarchyMethodCache(HierarchyOwner ignore, Class targetType, String methodName, Class[] parameterTypes) {
        this.targetType = targetType;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    @Override
    protected Boolean computeValue(Class type) {
        // Classes outside targetType's hierarchy give false without any check.
        if (!this.targetType.isAssignableFrom(type)) {
            return false;
        } else {
            // Stops before targetType, so targetType itself is never tested.
            for (Class current = type; current != this.targetType; current = current.getSuperclass()) {
                if (ClientHooks.matches(current, this.methodName, this.parameterTypes)) {
                    return true;
                }
            }

            return false;
        }
    }
}
