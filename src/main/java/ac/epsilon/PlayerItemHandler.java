package ac.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/** The inventory and item-use side of the tracked client. */
public interface PlayerItemHandler {
    boolean isCreative();

    EquipmentSnapshot getItem(int slot);

    EquipmentSnapshot getSlot(int slot);

    int getSelectedSlot();

    boolean isUsingItem();

    InteractionHand getUsedHand();

    EquipmentSnapshot getUseItem();

    int getUseItemRemaining();

    void setItem(int slot, EquipmentSnapshot item);

    void flushInventory();

    void startUsingItem(EquipmentSnapshot item, InteractionHand hand, int remaining);

    void stopUsingItem();

    void openBook(InteractionHand hand);

    void openEditor(OpenBlockEditPacket packet);

    void openEditor(OpenMinecartCommandPacket packet);

    /** An independent handler, so that changes made through the copy do not reach this one. */
    PlayerItemHandler copy();
}
