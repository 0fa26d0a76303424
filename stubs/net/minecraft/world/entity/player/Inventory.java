// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only the members this project calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Stand-in: the slots are the ones set so far; the host's fixed slot count is not modelled. */
public class Inventory {
    private final List<ItemStack> items = new ArrayList<>();
    private int selected;

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        while (items.size() <= slot) {
            items.add(ItemStack.EMPTY);
        }
        items.set(slot, stack);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int selected) {
        this.selected = selected;
    }
}
