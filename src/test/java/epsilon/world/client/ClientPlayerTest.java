package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.Entity2;
import ac.epsilon.HiddenConstants;
import ac.epsilon.PlayerData;
import ac.epsilon.TickRateMath;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class ClientPlayerTest {
    /**
     * The local player's tick: a session is built for the player's key and bound, builds the
     * player from the tracked state and pushes it back on commit. The session's clock manager is
     * built in its constructor, so the job stops there, before the player exists.
     */
    @Test
    void localPlayerTickStopsAtTheSessionClocks() {
        ClientContext context = new ClientContext();
        context.entity = new Entity2();
        context.entity.pose = EntityPose.STANDING;
        context.entity.scale = 1f;
        context.data = new PlayerData();
        context.data.uuid = UUID.randomUUID();
        context.data.name = "player";
        context.tickRate = new TickRateMath();
        context.tickRate.difficultyName = "normal";
        context.tickRate.rules = new TickRateMath.Rules(true, false, 0L);
        RegistryAccess.Frozen registries = new RegistryAccess.ImmutableRegistryAccess(Map.of()).freeze();
        DimensionInfo dimension = new DimensionInfo(registries, "minecraft:overworld", "minecraft:overworld",
                ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:overworld")),
                Holder.direct(new DimensionType(true, -64, 384)));

        // The pool and its ClientWorldState stop in their own initializers (SessionPool,
        // ChunkCache); the session reads them only in close() and for the border and scoreboard.
        // The all-vanilla shape is null.
        HiddenConstants.assertStopsAt(ClockManagerFactory.class, () -> {
            ChunkManager session = new ChunkManager(null, null, CacheKeys.of(context, dimension, null));
            session.bind(context, null, null, null);
            session.getLocalPlayer();
            session.commit();
        });
    }
}
