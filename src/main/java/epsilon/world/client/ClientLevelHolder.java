package epsilon.world.client;

import java.util.Objects;

import net.minecraft.world.level.Level;

/** Holds a live level that may not exist yet; readers re-read it on every call. */
final class ClientLevelHolder {
    /** The live level, or null while there is none. */
    Level level;

    Level requireLevel() {
        return Objects.requireNonNull(level);
    }
}
