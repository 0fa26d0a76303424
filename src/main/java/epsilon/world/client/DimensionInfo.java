/*
 * Result of resolveDimension: the registry and the two raw names it was cached under, plus the
 * dimension key and type holder derived from those names.
 */
package epsilon.world.client;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

record DimensionInfo(
        RegistryAccess.Frozen registry,
        String name,
        String typeName,
        ResourceKey dimensionKey,
        Holder dimensionType
) {
}
