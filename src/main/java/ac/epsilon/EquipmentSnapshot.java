package ac.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;

/** The wire form of one item. */
public record EquipmentSnapshot(ItemStack itemStack) {
    public static final EquipmentSnapshot EMPTY = new EquipmentSnapshot(ItemStack.EMPTY);

    public boolean hasComponent(ComponentType<?> type) {
        return itemStack.hasComponent(type);
    }

    /** The item's minimum attack charge; call only after {@code hasComponent(MINIMUM_ATTACK_CHARGE)}. */
    public float minimumAttackCharge() {
        return itemStack.getComponent(ComponentTypes.MINIMUM_ATTACK_CHARGE).orElseThrow();
    }
}
