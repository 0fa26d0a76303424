/*
 * Pairs a RegistryAccess with an unmodifiable list of values and exposes them as RegistryState.
 */
package epsilon.world.client;

import ac.epsilon.RegistryState;

import java.util.List;

import net.minecraft.core.RegistryAccess;

record RegistryEntries(RegistryAccess registryAccess, List values) implements RegistryState {
    RegistryEntries(RegistryAccess registryAccess, List values) {
        // List.copyOf throws NullPointerException for a null list or null element, and later
        // changes to the caller's list do not reach the record.
        List copied = List.copyOf(values);
        this.registryAccess = registryAccess;
        this.values = copied;
    }
}
