// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: only the members this project calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;

public class EntityCollisionContext {
    private final boolean descending;
    private final double entityBottom;
    private final ItemStack heldItem;
    private final Entity entity;

    protected EntityCollisionContext(boolean descending, boolean placement, double entityBottom, ItemStack heldItem,
            boolean alwaysStandOnFluid, Entity entity) {
        this.descending = descending;
        this.entityBottom = entityBottom;
        this.heldItem = heldItem;
        this.entity = entity;
    }

    public boolean isDescending() {
        return descending;
    }

    public boolean isHoldingItem(Item item) {
        return heldItem.getItem() == item;
    }

    public boolean canStandOnFluid(FluidState lowest, FluidState current) {
        return false;
    }

    public Entity getEntity() {
        return entity;
    }
}
