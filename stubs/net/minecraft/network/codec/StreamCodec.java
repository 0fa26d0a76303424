// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: only the members this project calls.
package net.minecraft.network.codec;

/** Writes values of type V to a buffer of type B and reads them back. */
public interface StreamCodec<B, V> {
    void encode(B buffer, V value);

    V decode(B buffer);
}
