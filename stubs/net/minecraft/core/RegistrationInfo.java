// Stand-in for Minecraft's net.minecraft.core.RegistrationInfo: only the members this project calls.
package net.minecraft.core;

public record RegistrationInfo() {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();
}
