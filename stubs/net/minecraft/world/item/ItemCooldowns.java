// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: only the members this project calls.
package net.minecraft.world.item;

public class ItemCooldowns {
    public boolean isOnCooldown(ItemStack stack) {
        return false;
    }
}
