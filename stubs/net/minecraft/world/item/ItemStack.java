// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    /** Stand-in: components are not modelled here. */
    public boolean has(DataComponentType<?> type) {
        return false;
    }

    public boolean isEmpty() {
        return item == null;
    }

    /** Whether both stacks hold the same item. */
    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.item == b.item;
    }
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
