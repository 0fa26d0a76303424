// Stand-in for Minecraft's net.minecraft.network.protocol.game.VecDeltaCodec: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

/** The base position that relative entity moves are decoded against. */
public class VecDeltaCodec {
    /** The base moved by a delta given in 1/4096 block units, the protocol's encoding of relative moves. */
    public Vec3 decode(long dx, long dy, long dz) {
        return new Vec3(base.x + dx / 4096.0, base.y + dy / 4096.0, base.z + dz / 4096.0);
    }
    private Vec3 base = Vec3.ZERO;

    public Vec3 getBase() {
        return base;
    }

    public void setBase(Vec3 base) {
        this.base = base;
    }
}
