package epsilon.world.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import ac.epsilon.client.ClientHooks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

/**
 * Caches per-entity-type traits, resolved by creating an entity from its name, and
 * delegates entity checks to ClientHooks.
 */
final class EntityKinds {

    private static final EntityTraits defaultTraits = new EntityTraits(ClientHooks.specialDefault, false, false, false);
    /**
     * Keys are entity names and values are EntityTraits. The raw type means lookup and resolve
     * must cast.
     */
    private static final Map cache = new ConcurrentHashMap<>();

    private EntityKinds() {
    }

    /**
     * Returns null for a name that has not been resolved yet. It never creates an entity.
     */
    static EntityTraits lookup(String entityName) {
        return (EntityTraits) cache.get(entityName);
    }

    static EntityTraits resolve(String entityName, Supplier levelSupplier) {
        // computeIfAbsent creates at most one entity per name. If the function throws, nothing is
        // cached, so the next call tries again.
        return (EntityTraits) cache.computeIfAbsent(entityName, (Function<String, EntityTraits>) name -> {
            // The supplied level is closed once the traits are read, so the entity must not be
            // kept past this block.
            try (ChunkManager level = (ChunkManager) levelSupplier.get()) {
                Entity entity = ModelVariant.createEntity(name, level);
                // A name that yields no entity still caches the default traits, so it is never
                // retried.
                return entity == null ? defaultTraits : new EntityTraits(ClientHooks.specialCheck.matches(entity), entity instanceof AbstractBoat, entity instanceof Minecart, entity instanceof HasCustomInventoryScreen);
            }
        });
    }


    /**
     * On the first call for a name, this may create an entity through resolve.
     */
    static boolean isSpecialEntity(String entityName, Supplier levelSupplier) {
        return resolve(entityName, levelSupplier).special();
    }

    static boolean isIgnored(Entity entity) {
        return ClientHooks.ignoredCheck.matches(entity);
    }

    static boolean isTracked(Entity entity) {
        return ClientHooks.trackedCheck.matches(entity);
    }
}
