// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only the members this project calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public long[] data = new long[0];

    public long[] getRawData() {
        return data;
    }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether the chunk data packet carries this heightmap to the client. */
        public boolean sendToClient() {
            return this == WORLD_SURFACE || this == MOTION_BLOCKING || this == MOTION_BLOCKING_NO_LEAVES;
        }
    }
}
