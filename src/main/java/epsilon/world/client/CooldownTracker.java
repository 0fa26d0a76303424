/*
 * Answers and updates item cooldowns from the cooldown table in the owner's session item state,
 * keyed by a cooldown group or by an identifier's string form.
 */
package epsilon.world.client;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

class CooldownTracker extends ItemCooldowns {
    final ClientPlayer owner;

    CooldownTracker(ClientPlayer owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public boolean isOnCooldown(ItemStack itemStack) {
        // A stack maps to its item key and then to a group, which the table checks.
        return this.owner.session.context.itemState.cooldowns.isCoolingDown(this.owner.session.context.itemState.cooldownGroups.groupOf(this.owner.inventoryHolder.itemKey(itemStack)));
    }

    public void addCooldown(Identifier identifier, int ticks) {
        this.owner.session.context.itemState.cooldowns.set(identifier.toString(), ticks);
    }

    public void removeCooldown(Identifier identifier) {
        // Clears by writing zero ticks.
        this.owner.session.context.itemState.cooldowns.set(identifier.toString(), 0);
    }
}
