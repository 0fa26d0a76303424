// The example host: it stands in for the server that loads the plug-in, builds one player's context and calls the start.
package example;

import ac.epsilon.*;
import ac.epsilon.inventory.client.InventoryView;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import epsilon.world.client.ClientWorldService;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

/** Loads one player's context from a properties file, starts the world client, feeds it the events and reports. */
public final class ExampleHost {
    public static void main(String[] args) throws IOException {
        System.out.print(run(Path.of(args.length > 0 ? args[0] : "stubs/example/player.properties")));
    }

    /** Runs the example on the input file and returns what it printed. */
    static String run(Path file) throws IOException {
        Properties in = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            in.load(reader);
        }
        EntityExtraState other = new EntityExtraState();
        other.entityId = Integer.parseInt(in.getProperty("other.id"));
        other.uuid = UUID.fromString(in.getProperty("other.uuid"));
        other.name = other.identity = in.getProperty("other.name");
        other.position = other.previousPosition = other.serverPosition = position(in.getProperty("other.position"));
        ClientContext context = context(in, other);
        List<ClientEvent> events = new ArrayList<>();
        for (int i = 1; in.getProperty("event." + i) != null; i++) {
            events.add(event(other.entityId, in.getProperty("event." + i)));
        }
        int limit = Integer.parseInt(in.getProperty("batch.limit"));
        StringBuilder out = new StringBuilder();
        out.append("player %s (%d) in %s with %d chunk column, tracking %s (%d) at %s%n".formatted(context.data.name,
                context.data.entityId, context.world.dimension().name(), context.tickRate.columns.size(), other.name,
                other.entityId, other.position));
        String step = "new ClientWorldService(" + limit + ")";
        try {
            ClientWorldService service = new ClientWorldService(limit);
            step = "listen";
            PacketListener listener = service.listen(context, new Inventory());
            for (ClientEvent event : events) {
                step = "event " + event;
                listener.handle(event);
            }
            step = "a packet that is no client event, which ends the open batch";
            listener.handle(new Packet() {
            });
            out.append("%s after %d events: at %s, yaw %s, pitch %s, head turning to %s over %d ticks; work %d%n".formatted(
                    other.name, events.size(), other.position, other.yaw, other.pitch, other.targetHeadYaw,
                    other.headLerpSteps, ((Work) context.callback).work));
        } catch (RuntimeException | LinkageError stop) {
            out.append("stopped at ").append(step).append('\n');
            Throwable root = stop;
            for (Throwable t = stop; t != null; t = t.getCause()) {
                out.append("  cause: ").append(t).append('\n');
                root = t;
            }
            Arrays.stream(root.getStackTrace()).filter(f -> f.getClassName().matches("epsilon\\.[\\w.]+")).findFirst()
                    .ifPresent(frame -> out.append("  in ").append(frame).append('\n'));
        }
        return out.toString();
    }

    private static ClientContext context(Properties in, EntityExtraState other) {
        ClientContext context = new ClientContext();
        context.data = new PlayerData();
        context.data.name = in.getProperty("player.name");
        context.data.uuid = UUID.fromString(in.getProperty("player.uuid"));
        context.data.entityId = Integer.parseInt(in.getProperty("player.id"));
        context.entity = new Entity2();
        EntityPosition at = position(in.getProperty("player.position"));
        context.entity.setPos(at.x(), at.y(), at.z());
        DimensionData dimension = new DimensionData(in.getProperty("dimension.name"), in.getProperty("dimension.type"),
                Integer.parseInt(in.getProperty("dimension.minY")), Integer.parseInt(in.getProperty("dimension.height")), false);
        context.world = new Tracker(dimension, other, Map.of(context.data.uuid, new PlayerInfo(GameMode.SURVIVAL),
                other.uuid, new PlayerInfo(GameMode.SURVIVAL)));
        context.tickRate = new TickRateMath();
        context.tickRate.world = dimension;
        context.tickRate.rules = new TickRateMath.Rules(true, false, 0L);
        context.tickRate.tickRate = 20f;
        context.tickRate.nanosecondsPerTick = 50_000_000L;
        context.tickRate.runGameElements = true;
        context.callback = new Work();
        String[] chunk = in.getProperty("chunk").trim().split("\\s+");
        context.tickRate.putChunk(new ChunkColumn(Integer.parseInt(chunk[0]), Integer.parseInt(chunk[1]), List.of(),
                Map.of(), Map.of(), Map.of(), Map.of()), context.callback);
        String[] interpolation = in.getProperty("client.interpolation").trim().split("\\s+");
        InterpolationSettings settings = new InterpolationSettings(Integer.parseInt(interpolation[0]),
                Float.parseFloat(interpolation[1]), InterpolationMode.valueOf(interpolation[2]));
        context.client = () -> new RegistryContext() {
            public boolean interpolateFirst() { return false; }
            public boolean smoothInterpolation() { return false; }
            public InterpolationSettings interpolationSettings() { return settings; }
        };
        context.settings = new ClientContext.Settings() {
            public boolean isExempt() { return false; }
            public boolean fluidPhysicsEnabled() { return true; }
        };
        context.viewport = () -> null;
        context.sequences = id -> context.world.get(id);
        context.timer = () -> 0f;
        context.itemState = new ClientContext.ItemState();
        context.fallResets = new ClientContext.FallResets();
        return context;
    }

    private static ClientEvent event(int id, String line) {
        String[] p = line.trim().split("\\s+");
        return switch (p[0]) {
            case "sync" -> new PositionSyncData(id, position(p[1] + " " + p[2] + " " + p[3]), List.of(),
                    Float.parseFloat(p[4]), Float.parseFloat(p[5]), true, new IdleEvent(id));
            case "head" -> new HeadRotationEvent(id, Float.parseFloat(p[1]));
            default -> throw new IllegalArgumentException("unknown event: " + line);
        };
    }

    private static EntityPosition position(String xyz) {
        String[] p = xyz.trim().split("\\s+");
        return new EntityPosition(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
    }

    /** What the client tracks: its dimension, the player list and one other player. */
    private static final class Tracker extends EntityTracker {
        private final DimensionData dimension;
        private final EntityExtraState other;
        private final Map<UUID, PlayerInfo> infos;

        Tracker(DimensionData dimension, EntityExtraState other, Map<UUID, PlayerInfo> infos) {
            this.dimension = dimension;
            this.other = other;
            this.infos = infos;
            trackedEntities.add(other.entityId);
        }

        public EntityTracker2 createTracker(int entityId, UUID uuid, Predicate<String> typeFilter) {
            return new Tracked(Map.of(other.entityId, other.uuid));
        }

        public Object get(int entityId) { return entityId == other.entityId ? other : null; }
        public Object lookup(int entityId) { return get(entityId); }
        public DimensionData dimension() { return dimension; }
        public Map<UUID, PlayerInfo> playerInfos() { return infos; }
        public boolean isClosed() { return false; }
        public boolean isInactive() { return false; }
        public void setSection(int entityId, long sectionKey) { }
        public void updatePosition(double x, double y, double z) { }
    }

    /** The entities one player tracks, by id; nobody views the player here. */
    private record Tracked(Map<Integer, UUID> ids) implements EntityTracker2 {
        public List viewers(EntityTracker owner, ClientCallback callback, Predicate<String> filter) { return List.of(); }
        public boolean containsId(int id) { return ids.containsKey(id); }
        public List<Integer> entityIds() { return List.copyOf(ids.keySet()); }
        public List trackedIds() { return entityIds(); }
        public List<UUID> uuids() { return List.copyOf(ids.values()); }
        public int trackerSlot() { return 0; }

        public Integer idOf(UUID uuid) {
            return ids.entrySet().stream().filter(e -> e.getValue().equals(uuid)).map(Map.Entry::getKey).findFirst().orElse(null);
        }

        public EntityTracker2 withEntity(int id, UUID uuid) {
            Map<Integer, UUID> more = new LinkedHashMap<>(ids);
            more.put(id, uuid);
            return new Tracked(more);
        }
    }

    /** A player with no items and all-vanilla tags. */
    private static final class Inventory implements InventoryView {
        private final RegistryAccess.Frozen registries = new RegistryAccess.ImmutableRegistryAccess(Map.of()).freeze();

        public RegistryAccess.Frozen registryAccess() { return registries; }
        public Shape tooltipContext() { return () -> null; }
        public ItemStack toItemStack(EquipmentSnapshot snapshot) { return ItemStack.EMPTY; }
        public EquipmentSnapshot fromItemStack(ItemStack stack) { return EquipmentSnapshot.EMPTY; }
    }

    /** Counts the work the world client reports. */
    private static final class Work implements ClientCallback {
        long work;
        public void addWork(long amount) { work += amount; }
        public void addCells(long cells) { work += cells; }
        public void recordSteps(long steps) { work += steps; }
        public void onChunkAccessed() { work++; }
        public void onChanged() { work++; }
        public void onPathSize(long size) { work += size; }
        public void recordAccess(long count) { work += count; }
        public void addEstimate(long estimate) { work += estimate; }
        public void addChecks(long checks) { work += checks; }
        public void addSectionCheck() { work++; }
        public void recordEntryCount(long count) { work += count; }
    }
}
