// Stand-in for packetevents' com.github.retrooper.packetevents.util.Vector3i: only the members this project calls.
package com.github.retrooper.packetevents.util;

public class Vector3i {
    public int x;
    public int y;
    public int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
