// Stand-in for Minecraft's net.minecraft.server.permissions.LevelBasedPermissionSet: only the members this project calls.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    public static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return new LevelBasedPermissionSet(level);
    }
}
