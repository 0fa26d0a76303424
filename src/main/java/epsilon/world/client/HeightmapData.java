package epsilon.world.client;

import java.util.Arrays;

/** A stored copy of one heightmap's raw data, compared by content. */
final class HeightmapData {
    private final long[] rawData;

    HeightmapData(long[] rawData) {
        this.rawData = rawData.clone();
    }

    long[] getRawData() {
        return rawData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeightmapData other && Arrays.equals(rawData, other.rawData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rawData);
    }
}
