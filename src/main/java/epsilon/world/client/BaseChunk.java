/*
 * Chunk-side base for the player movement recorder: passes the level and profile up, and reports a
 * default height of zero.
 */
package epsilon.world.client;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.Level;

abstract class BaseChunk extends PlayerMovementRecorder {
    BaseChunk(Level level, GameProfile profile) {
        super(level, profile);
    }

    int getDefaultHeight() {
        return 0;
    }
}
