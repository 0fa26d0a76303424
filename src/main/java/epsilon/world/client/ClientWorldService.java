package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.ClientEvent;
import ac.epsilon.EntityExtraState;
import ac.epsilon.Packet;
import ac.epsilon.PacketListener;
import ac.epsilon.WorldViewProvider;
import ac.epsilon.inventory.client.InventoryView;
import ac.epsilon.inventory.client.SyncedInventoryView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization.NetworkPayload;

/**
 * The start that the plug-in host calls: it owns the shared world state and the session pool, and
 * hands each tracked player a packet listener and a world view source.
 */
public final class ClientWorldService implements WorldPacketProcessor {
    private final SessionPool pool;
    private final int batchLimit;
    private final Map<ClientContext, InventoryView> views = new ConcurrentHashMap<>();
    private final Map<ClientContext, AttackTicks> attackTicks = new ConcurrentHashMap<>();
    /** Per player, the movement handler of each tracked remote player; it keeps its movement session across ticks. */
    private final Map<ClientContext, Map<Integer, PositionSyncHandler>> movement = new ConcurrentHashMap<>();

    /** Warms the fluid shapes once; batchLimit is the number of events one batch may hold. */
    public ClientWorldService(int batchLimit) {
        FluidShapeWarmer.warmFluidShapes();
        this.pool = new SessionPool(new ClientWorldState());
        this.batchLimit = batchLimit;
    }

    /** Registers a player; its packets go to the returned listener. */
    public PacketListener listen(ClientContext context, InventoryView view) {
        views.put(context, view);
        return new BatchingHandler(this, context);
    }

    public WorldViewProvider views(ClientContext context, WorldViewFactory factory) {
        return new WorldViewSource(factory, context);
    }

    @Override
    public ChunkManager openBatch(ClientContext context) {
        return pool.acquire(context, views.get(context), context.callback);
    }

    @Override
    public int batchLimit() {
        return batchLimit;
    }

    /** Runs one packet in a session of its own; only client events change the replica. */
    @Override
    public void apply(ClientContext context, Packet packet) {
        try (ChunkManager session = openBatch(context)) {
            if (packet instanceof ClientEvent event) {
                session.sequence(event.sequenceId()).add(event);
                session.process();
            }
            session.commit();
        }
    }

    /** Advances each tracked remote player of the player's world by one tick; handlers of ids no longer tracked are closed. */
    public void tick(ClientContext context) {
        Supplier<ChunkManager> sessions = () -> pool.acquireDefault(context, views.get(context));
        EntityTrackerHolder relay = EntityTrackerHolder.createServerHolder(context, sessions);
        Map<Integer, PositionSyncHandler> handlers = movement.computeIfAbsent(context, c -> new HashMap<>());
        for (Integer id : List.copyOf(handlers.keySet())) {
            if (!context.world.trackedEntities.contains(id)) {
                handlers.remove(id).close();
            }
        }
        for (int id : context.world.trackedEntities) {
            if (id != context.data.entityId && context.world.get(id) instanceof EntityExtraState state) {
                handlers.computeIfAbsent(id, i -> new PositionSyncHandler(context, state, sessions, context.callback)).tick(relay);
            }
        }
    }

    /** The inventory view whose registries and tag state follow the server's; items convert through items. */
    public static SyncedInventoryView syncedView(ClientContext context, InventoryView items,
            Map<ResourceKey<?>, Registry<?>> registries, Map<ResourceKey<? extends Registry<?>>, NetworkPayload> tags) {
        return SyncedInventoryView.create(context.client.level(), items, registries, tags);
    }

    /** Whether the player may stand where it is, checked in its session. */
    public boolean canStandAt(ClientContext context) {
        try (ChunkManager session = openBatch(context)) {
            return BlockClearance.canStandAt(context, session);
        }
    }

    /** The player's attack cooldown in ticks for its current attack speed, cached per player. */
    public int attackTicks(ClientContext context) {
        try (ChunkManager session = openBatch(context)) {
            return attackTicks.computeIfAbsent(context, c -> new AttackTicks()).getAttackTicks(session);
        }
    }

    /** Pushes the player away from a tracked entity that overlaps it. */
    public void pushFrom(ClientContext context, EntityExtraState entity) {
        try (ChunkManager session = openBatch(context)) {
            CollisionPushHandler.pushEntity(context, entity, session);
        }
    }

    /** Ends sleeping in bed; returns the player's context and, where it ends elsewhere, the copy placed at the bed's side. */
    public List<ClientContext> stopSleepInBed(ClientContext context) {
        return SleepPlacement.collectSleepers(context, (Function<ClientContext, ChunkManager>) this::openBatch);
    }

    /** Wakes the player as stopSleepInBed does, then marks each returned context's entity dirty. */
    public List<ClientContext> wakeUp(ClientContext context) {
        return SleepPlacement.collectAndWake(context, (Function<ClientContext, ChunkManager>) this::openBatch);
    }
}
