package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ContextRulesTest {
    /** A session on a copy (as SleepPlacement runs one) leaves the original's position, stats and inventory alone. */
    @Test
    void copyIsolatesEntityDataAndItems() {
        ClientContext original = context();
        original.entity.hitboxes.add(new Hitbox(new EntityPosition(0, 0, 0), new EntityPosition(1, 1, 1), null));
        original.entity.collisionBoxes = new ArrayList<>();
        original.data.effects.put("minecraft:speed", new EffectData("minecraft:speed", 100, 0, false, true, true));

        ClientContext copy = original.copy();
        copy.entity.setPos(5, 70, 5);
        copy.entity.setYaw(90f);
        copy.entity.hitboxes.clear();
        copy.entity.collisionBoxes.add(new BoundingBoxData(0, 0, 0, 1, 1, 1));
        copy.data.health = 1f;
        copy.data.effects.clear();

        assertEquals(1.0, original.entity.x);
        assertEquals(0f, original.entity.rotation(RotationField.YAW));
        assertEquals(1, original.entity.hitboxes.size());
        assertTrue(original.entity.collisionBoxes.isEmpty());
        assertEquals(20f, original.data.health);
        assertEquals(1, original.data.effects.size());
        assertNotSame(original.itemHandler, copy.itemHandler);

        // A list that is not being collected stays absent in the copy.
        original.entity.collisionBoxes = null;
        assertNull(original.copy().entity.collisionBoxes);
    }

    /** Everything else is the same instance, so the copy sees the same world, rates and settings. */
    @Test
    void copySharesTheRest() {
        ClientContext original = context();
        original.viewport = () -> null;
        original.tickRate = new TickRateMath();
        original.fallResets = new ClientContext.FallResets();
        original.itemState = new ClientContext.ItemState();
        original.time = 42L;
        original.attackStrengthReset = true;
        original.entity.flight = new Entity2.Flight(true, 0.05f);

        ClientContext copy = original.copy();

        assertSame(original.viewport, copy.viewport);
        assertSame(original.tickRate, copy.tickRate);
        assertSame(original.fallResets, copy.fallResets);
        assertSame(original.itemState, copy.itemState);
        assertEquals(42L, copy.time);
        assertTrue(copy.attackStrengthReset);
        assertSame(original.entity.attributes, copy.entity.attributes);
        assertSame(original.entity.flight, copy.entity.flight);
    }

    private static ClientContext context() {
        ClientContext context = new ClientContext();
        context.entity = new Entity2();
        context.entity.setPos(1, 64, 1);
        context.data = new PlayerData();
        context.data.health = 20f;
        context.itemHandler = items();
        return context;
    }

    /** An item handler whose copy is a new, independent handler. */
    private static PlayerItemHandler items() {
        return (PlayerItemHandler) Proxy.newProxyInstance(PlayerItemHandler.class.getClassLoader(),
                new Class<?>[] {PlayerItemHandler.class},
                (proxy, method, args) -> method.getName().equals("copy") ? items() : null);
    }
}
