// Stand-in for packetevents' com.github.retrooper.packetevents.protocol.teleport.RelativeFlag: only the members this project calls.
package com.github.retrooper.packetevents.protocol.teleport;

public final class RelativeFlag {
    private final int fullMask;

    public RelativeFlag(int fullMask) {
        this.fullMask = fullMask;
    }

    public int getFullMask() {
        return fullMask;
    }
}
