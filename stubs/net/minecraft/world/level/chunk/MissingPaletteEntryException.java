// Stand-in for Minecraft's net.minecraft.world.level.chunk.MissingPaletteEntryException: only the members this project calls.
package net.minecraft.world.level.chunk;

public class MissingPaletteEntryException extends RuntimeException {
    public MissingPaletteEntryException(int index) {
        super("Missing palette entry for index " + index);
    }
}
