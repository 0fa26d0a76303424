// Stand-in for packetevents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes: only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

public class WrapperPlayServerUpdateAttributes {
    /** One attribute modifier of the packet. */
    public static class PropertyModifier {
        /** How a modifier combines with the attribute value. */
        public enum Operation {
            ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
        }
    }
}
