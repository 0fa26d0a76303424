package epsilon.world.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ac.epsilon.ClientContext;
import ac.epsilon.DimensionData;
import ac.epsilon.EntityTracker;
import ac.epsilon.EntityTracker2;
import ac.epsilon.HeadRotationEvent;
import ac.epsilon.HiddenConstants;
import ac.epsilon.Packet;
import ac.epsilon.PlayerEntry;
import ac.epsilon.PlayerInfo;
import ac.epsilon.Shape;
import ac.epsilon.TeamListener;
import ac.epsilon.TickRateMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.TickRateManager;

import org.junit.jupiter.api.Test;

/** The rules of the start's level types that run without a hidden constant. */
class LevelRulesTest {
    private static final Shape SHAPE = () -> null;

    private static ClientContext context() {
        ClientContext context = new ClientContext();
        context.tickRate = new TickRateMath();
        context.tickRate.difficultyName = "normal";
        context.tickRate.rules = new TickRateMath.Rules(true, false, 5L);
        return context;
    }

    private static DimensionInfo dimension(String name) {
        return new DimensionInfo(null, name, "minecraft:overworld", null, null);
    }

    @Test
    void cacheKeysMatchOnlyTheStateTheyWereTakenFrom() {
        CacheKeys key = CacheKeys.of(context(), dimension("minecraft:overworld"), SHAPE);

        // The dimension is compared by value, the shape by identity.
        assertTrue(key.matches(context(), dimension("minecraft:overworld"), SHAPE));
        assertFalse(key.matches(context(), dimension("minecraft:the_nether"), SHAPE));
        assertFalse(key.matches(context(), dimension("minecraft:overworld"), () -> null));
        List<Consumer<TickRateMath>> changes = List.of(
                level -> level.difficultyName = "hard",
                level -> level.hardcoreFlag = true,
                level -> level.rules = new TickRateMath.Rules(false, false, 5L),
                level -> level.rules = new TickRateMath.Rules(true, true, 5L),
                level -> level.rules = new TickRateMath.Rules(true, false, 6L));
        for (int i = 0; i < changes.size(); i++) {
            ClientContext changed = context();
            changes.get(i).accept(changed.tickRate);
            assertFalse(key.matches(changed, dimension("minecraft:overworld"), SHAPE), "change " + i);
        }
    }

    @Test
    void tickRateCopierMirrorsAllFiveFields() throws ReflectiveOperationException {
        TickRateMath level = new TickRateMath();
        level.tickRate = 10f;
        level.nanosecondsPerTick = 100_000_000L;
        level.frozen = true;
        level.frozenTicksToRun = 3;
        level.runGameElements = true;
        TickRateCopier copier = new TickRateCopier();

        copier.copyFrom(level);

        Map<String, Object> expected = Map.of("tickrate", 10f, "nanosecondsPerTick", 100_000_000L, "isFrozen", true,
                "frozenTicksToRun", 3, "runGameElements", true);
        for (Map.Entry<String, Object> field : expected.entrySet()) {
            var handle = TickRateManager.class.getDeclaredField(field.getKey());
            handle.setAccessible(true);
            assertEquals(field.getValue(), handle.get(copier), field.getKey());
        }
    }

    @Test
    void levelScalesTheBorderAndTheTickSpeed() {
        TickRateMath level = new TickRateMath();
        level.borderOldSize = 10;
        level.borderSize = 20;

        assertEquals(10, level.sizeAt(0f));
        assertEquals(12.5, level.sizeAt(0.25f));
        assertEquals(20, level.sizeAt(1f));
        assertEquals(2f, TickRateMath.toRelativeTickSpeed(40f));
    }

    @Test
    void teamSnapshotKeepsItsOwnCopiesSoTrackerChangesShow() {
        Tracker tracker = new Tracker();
        tracker.teams.put("red", new PlayerEntry("NEVER", false));
        tracker.memberships = new TeamListener(new HashMap<>(Map.of("Alex", "red")));

        TeamSnapshot snapshot = new TeamSnapshot(tracker);

        assertNotNull(snapshot.scoreboard.getPlayerTeam("red"));
        assertEquals(snapshot.teamsByName, tracker.teams);
        assertEquals(snapshot.teamListener, tracker.memberships);
        tracker.teams.put("blue", new PlayerEntry("ALWAYS", true));
        tracker.memberships.teamOfMember.put("Steve", "red");
        assertNotEquals(snapshot.teamsByName, tracker.teams);
        assertNotEquals(snapshot.teamListener, tracker.memberships);

        // A collision rule that names no constant, and a null team, fail the snapshot.
        tracker.teams.put("green", new PlayerEntry("SOMETIMES", true));
        assertThrows(IllegalArgumentException.class, () -> new TeamSnapshot(tracker));
        tracker.teams.put("green", null);
        assertThrows(NullPointerException.class, () -> new TeamSnapshot(tracker));
    }

    @Test
    void batchingHandlerSendsOtherPacketsStraightOnAndStopsBeforeAnEvent() {
        List<Packet> applied = new ArrayList<>();
        WorldPacketProcessor factory = new WorldPacketProcessor() {
            public ChunkManager openBatch(ClientContext context) {
                return fail("no batch is opened");
            }

            public int batchLimit() {
                return fail("no batch is opened");
            }

            public void apply(ClientContext context, Packet packet) {
                applied.add(packet);
            }
        };
        ClientContext context = context();
        context.sequences = id -> fail("an event is looked up only after the handler's first hidden constant");
        BatchingHandler handler = new BatchingHandler(factory, context);
        Packet packet = new Packet() {
        };

        assertThrows(NullPointerException.class, () -> new BatchingHandler(null, context));
        // With no open batch the flush does nothing; the packet is applied before the next constant.
        HiddenConstants.assertStopsAt(BatchingHandler.class, () -> handler.handle(packet));
        assertEquals(List.of(packet), applied);
        HiddenConstants.assertStopsAt(BatchingHandler.class, () -> handler.handle(new HeadRotationEvent(2, 45f)));
        assertEquals(List.of(packet), applied);
    }

    @Test
    void worldViewSourceNeedsAFactoryAndAsksTheBootstrapFirst() {
        assertThrows(NullPointerException.class, () -> new WorldViewSource(null, context()));
        HiddenConstants.assertStopsAt(WorldViewSource.class,
                () -> new WorldViewSource((context, value) -> fail("the factory runs after the constant"), context()).createView());
    }

    /** A tracker that only holds teams and memberships. */
    private static final class Tracker extends EntityTracker {
        public EntityTracker2 createTracker(int entityId, UUID uuid, Predicate<String> typeFilter) { return null; }
        public void setSection(int entityId, long sectionKey) { }
        public Object get(int entityId) { return null; }
        public Object lookup(int entityId) { return null; }
        public DimensionData dimension() { return null; }
        public Map<UUID, PlayerInfo> playerInfos() { return Map.of(); }
        public boolean isClosed() { return false; }
        public boolean isInactive() { return false; }
        public void updatePosition(double x, double y, double z) { }
    }
}
