package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.HeightmapChecker;

import java.util.List;

/** Internal client-view accessor contract. */
interface ChunkView2 {

    /**
     * The raw List leaves element types unchecked, so callers must cast them.
     */
    List getEntitiesAt(int x, int z);

    HeightmapChecker getBlockAccess();

    ClientCallback getEntityAccess();
}
