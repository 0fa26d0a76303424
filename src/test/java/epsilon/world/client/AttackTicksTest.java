package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.Entity2;
import ac.epsilon.HiddenConstants;

import org.junit.jupiter.api.Test;

class AttackTicksTest {
    /**
     * A player's attack-tick cache is created and read for its context: its "not computed yet"
     * starting values are hidden constants, so the cache stops as it is created.
     */
    @Test
    void attackTicksStopAtTheUncomputedMarker() {
        ClientContext context = new ClientContext();
        context.entity = new Entity2();

        HiddenConstants.assertStopsAt(AttackTicks.class, () -> new AttackTicks().getCachedAttackTicks(context));
    }
}
