// Stand-in for Minecraft's net.minecraft.client.ClientClockManager: only the members this project calls.
package net.minecraft.client;

public class ClientClockManager {
    /** One clock's state; the project sets its fields through VarHandles. */
    public static class ClientClockInstance {
    }
}
