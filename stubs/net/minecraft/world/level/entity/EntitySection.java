// Stand-in for Minecraft's net.minecraft.world.level.entity.EntitySection: only the members this project calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;

/** The entities of one section. */
public class EntitySection<T extends EntityAccess> {
    final List<T> entities = new ArrayList<>();

    public void add(T entity) {
        entities.add(entity);
    }

    public boolean remove(T entity) {
        return entities.remove(entity);
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }
}
