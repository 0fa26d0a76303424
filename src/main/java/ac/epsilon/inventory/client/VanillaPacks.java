/*
 * Builds the vanilla pack source and returns its full resources.
 */
package ac.epsilon.inventory.client;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.ServerPacksSource;

final class VanillaPacks {
    private VanillaPacks() {
    }

    static PackResources vanillaResources() {
        return ServerPacksSource.createVanillaPackSource().fullResources();
    }
}
