// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: only the members this project calls.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = new PermissionSet() {
    };
}
