package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.BlockVisitor;

import java.util.List;

/** Internal client-view accessor contract. */
interface ChunkView2 {

    /**
     * The raw List leaves element types unchecked, so callers must cast them.
     */
    List getSectionDataAt(int x, int z);

    BlockVisitor getBlockAccess();

    ClientCallback getCallback();
}
