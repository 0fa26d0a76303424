// Stand-in for Minecraft's net.minecraft.world.level.entity.EntitySectionStorage: only the members this project calls.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Sections of entities keyed by packed section position; area queries test each entity's box. */
public class EntitySectionStorage<T extends EntityAccess> {
    private final Class<T> entityClass;
    private final Long2ObjectFunction<Visibility> initialVisibility;
    private final Long2ObjectOpenHashMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();

    public EntitySectionStorage(Class<T> entityClass, Long2ObjectFunction<Visibility> initialVisibility) {
        this.entityClass = entityClass;
        this.initialVisibility = initialVisibility;
    }

    public EntitySection<T> getOrCreateSection(long key) {
        return sections.computeIfAbsent(key, k -> new EntitySection<>());
    }

    public EntitySection<T> getSection(long key) {
        return sections.get(key);
    }

    public void remove(long key) {
        sections.remove(key);
    }

    public void getEntities(AABB bounds, AbortableIterationConsumer<T> consumer) {
        for (EntitySection<T> section : sections.values()) {
            for (T entity : section.entities) {
                if (((Entity) entity).getBoundingBox().intersects(bounds) && consumer.accept(entity).shouldAbort()) {
                    return;
                }
            }
        }
    }

    public <U extends T> void getEntities(EntityTypeTest<T, U> test, AABB bounds, AbortableIterationConsumer<? super U> consumer) {
        for (EntitySection<T> section : sections.values()) {
            for (T entity : section.entities) {
                U cast = test.tryCast(entity);
                if (cast != null && ((Entity) cast).getBoundingBox().intersects(bounds) && consumer.accept(cast).shouldAbort()) {
                    return;
                }
            }
        }
    }
}
