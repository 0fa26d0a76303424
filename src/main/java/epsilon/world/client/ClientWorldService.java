package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.ClientEvent;
import ac.epsilon.Packet;
import ac.epsilon.PacketListener;
import ac.epsilon.WorldViewProvider;
import ac.epsilon.inventory.client.InventoryView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The start that the plug-in host calls: it owns the shared world state and the session pool, and
 * hands each tracked player a packet listener and a world view source.
 */
public final class ClientWorldService implements WorldPacketProcessor {
    private final SessionPool pool;
    private final int batchLimit;
    private final Map<ClientContext, InventoryView> views = new ConcurrentHashMap<>();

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
}
