package epsilon.world.client;

import net.minecraft.world.entity.Entity;

final class PickableCheck {
    private PickableCheck() {}

    static boolean canBePicked(Entity entity) {
        // Returns the entity's own answer unchanged, with no extra conditions.
        return entity.canBePickedFromInside();
    }
}
