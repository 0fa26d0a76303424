package ac.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * The server-side view of what one client tracks: entities, teams, player list and dimension.
 * Whoever builds it fills the fields; the abstract members are the server side's logic.
 */
public abstract class EntityTracker {
    /** Scoreboard teams by name. */
    public final Map<String, PlayerEntry> teams = new HashMap<>();
    public TeamListener memberships;
    public ServerTrackerSink serverTracker;
    public Entries entries;
    public final IntSet trackedEntities = new IntOpenHashSet();
    public final Int2ObjectMap<VehicleState> vehicles = new Int2ObjectOpenHashMap<>();
    public ExemptionList exemptions;

    public abstract EntityTracker2 createTracker(int entityId, UUID uuid, Predicate<String> typeFilter);

    public abstract void setSection(int entityId, long sectionKey);

    /** The tracked entry: an EntityExtraState for a player, an EntityKind otherwise. */
    public abstract Object get(int entityId);

    public abstract Object lookup(int entityId);

    public abstract DimensionData dimension();

    public abstract Map<UUID, PlayerInfo> playerInfos();

    public abstract boolean isClosed();

    public abstract boolean isInactive();

    public abstract void updatePosition(double x, double y, double z);

    /** The game mode of a listed player, or null when the player is not listed. */
    public GameMode getGameMode(UUID uuid) {
        PlayerInfo info = playerInfos().get(uuid);
        return info == null ? null : info.gameMode();
    }

    /** Counts the player passengers of an entity. */
    public interface Entries {
        int count(int entityId, IntFunction<Object> lookup, int limit);
    }
}
