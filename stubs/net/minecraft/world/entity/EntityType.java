// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final Factory<T> factory;
    private final EntityDimensions dimensions;

    public EntityType(Factory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** The type registered under the id, if any. */
    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id)));
    }

    /** A new entity of this type in the level, or null when the type makes none. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /** Builds the entities of one type. */
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
