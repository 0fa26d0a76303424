package epsilon.world.client;

import static ac.epsilon.HiddenConstants.assertStopsAt;

import ac.epsilon.EntityPosition;
import ac.epsilon.IdleEvent;
import ac.epsilon.VehicleSyncData;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

import org.junit.jupiter.api.Test;

/** A vehicle move, handed on the way every EffectVariant.applyUpdate hands an event on. */
class VehicleSyncTest {

    @Test
    void vehicleMoveRunsUntilTheFirstHiddenConstant() {
        Minecart vehicle = new Minecart(new EntityType<>(Minecart::new, null), null);
        vehicle.setId(9);
        VehicleSyncData move = new VehicleSyncData(9, List.of(), new EntityPosition(1, 0, 0), 45f, 0f, true,
                new IdleEvent(9));
        assertStopsAt(VehicleSyncHandler.class, () -> VehicleSyncHandler.applyPacket(vehicle, move));
    }
}
