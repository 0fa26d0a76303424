// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionLevel: only the members this project calls.
package net.minecraft.server.permissions;

public record PermissionLevel(int id) {
    public static PermissionLevel byId(int id) {
        return new PermissionLevel(id);
    }
}
