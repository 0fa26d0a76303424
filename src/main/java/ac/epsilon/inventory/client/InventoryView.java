package ac.epsilon.inventory.client;

import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.Shape;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** The inventory side of a client: synced registries, tag state and item conversion. */
public interface InventoryView {
    RegistryAccess.Frozen registryAccess();

    Shape tooltipContext();

    ItemStack toItemStack(EquipmentSnapshot snapshot);

    EquipmentSnapshot fromItemStack(ItemStack stack);

    /** The item's registry id. */
    default String itemKey(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }
}
