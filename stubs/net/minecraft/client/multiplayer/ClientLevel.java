// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only the members this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel {
    public static class ClientLevelData implements WritableLevelData {
        private final Difficulty difficulty;
        private final boolean hardcore;
        private final boolean isFlat;
        private boolean raining;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        @Override
        public void setRaining(boolean raining) {
            this.raining = raining;
        }
    }
}
