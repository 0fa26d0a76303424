package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.Entity2;
import ac.epsilon.HiddenConstants;
import ac.epsilon.PlayerData;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import org.junit.jupiter.api.Test;

class BlockClearanceTest {
    /**
     * Whether a grounded, non-exempt player may stand where it is: the step and fall tolerances
     * are loaded when the class is first used, so the check stops there.
     */
    @Test
    void clearanceStopsAtTheTolerances() {
        ClientContext context = new ClientContext();
        context.entity = new Entity2();
        context.entity.pose = EntityPose.STANDING;
        context.entity.scale = 1f;
        context.entity.onGround = true;
        context.data = new PlayerData();
        context.data.health = 20f;
        context.settings = new ClientContext.Settings() {
            @Override
            public boolean isExempt() {
                return false;
            }

            @Override
            public boolean fluidPhysicsEnabled() {
                return true;
            }
        };

        // The world is the player's session level, whose construction stops first (see
        // ClientPlayerTest); the check never reads it before it stops.
        HiddenConstants.assertStopsAt(BlockClearance.class, () -> BlockClearance.canStandAt(context, null));
    }
}
