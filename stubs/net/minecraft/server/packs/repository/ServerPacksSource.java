// Stand-in for Minecraft's net.minecraft.server.packs.repository.ServerPacksSource: only the members this project calls.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.VanillaPackResources;

public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    public static VanillaPackResources createVanillaPackSource() {
        return new VanillaPackResources();
    }
}
