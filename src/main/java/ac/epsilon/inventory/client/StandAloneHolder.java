/*
 * Copies an existing registry reference's key and value into a new STAND_ALONE reference owned by
 * a WrappedRegistry.
 */
package ac.epsilon.inventory.client;

import net.minecraft.core.Holder;

final class StandAloneHolder extends Holder.Reference {
    StandAloneHolder(WrappedRegistry registry, Holder.Reference holder) {
        super(Holder.Reference.Type.STAND_ALONE, registry, holder.key(), holder.value());
    }
}
