// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ShulkerBoxBlockEntity extends BlockEntity {
    public AnimationStatus animationStatus = AnimationStatus.CLOSED;
    public AABB boundingBox = new AABB(0, 0, 0, 1, 1, 1);

    public AnimationStatus getAnimationStatus() {
        return animationStatus;
    }

    public AABB getBoundingBox(BlockState state) {
        return boundingBox;
    }

    public enum AnimationStatus {
        CLOSED, OPENING, OPENED, CLOSING
    }
}
