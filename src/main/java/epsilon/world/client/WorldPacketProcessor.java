package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.Packet;

/** BatchingHandler's batch factory and the sink for packets outside a batch. */
interface WorldPacketProcessor {
    /** A session bound to the context, which the batch runs in. */
    ChunkManager openBatch(ClientContext context);

    /** The number of events a batch may hold. */
    int batchLimit();

    /** Applies one packet outside a batch. */
    void apply(ClientContext context, Packet packet);
}
