package epsilon.world.client;

import ac.epsilon.BodyControlState;
import ac.epsilon.HiddenConstants;
import ac.epsilon.ModelEntry;
import ac.epsilon.PackedData;
import ac.epsilon.SteeringState;

import java.util.UUID;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;

import org.junit.jupiter.api.Test;

/** The snapshot codecs' jobs, run as the replica level builds a tracked entity for a run. */
class EntitySnapshotTest {
    /**
     * A pig saved after an earlier run (steering and body-control snapshots) is rebuilt through
     * EffectVariant.create, as ChunkManager.simulate does. The level is null: a ChunkManager
     * cannot be built here, since its constructor stops at ClockManagerFactory's constant.
     * The new entity is seeded before its saved state is restored, so the job stops there.
     */
    @Test
    void restoringASavedEntityStopsAtItsSeed() {
        EntityType<Pig> pig = new EntityType<>(Pig::new, new EntityDimensions(0.9F, 0.9F, 0.8F, null, false));
        Registry<EntityType<?>> registered = BuiltInRegistries.ENTITY_TYPE;
        BuiltInRegistries.ENTITY_TYPE = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.parse("minecraft:entity_type")), null) {
            @Override
            public EntityType<?> getValue(Identifier id) {
                return id.equals(Identifier.parse("minecraft:pig")) ? pig : null;
            }
        };
        try {
            ModelEntry entry = new ModelEntry(7, UUID.randomUUID(), "minecraft:pig");
            entry.entityData = new PackedData(new byte[0]);
            entry.state = new SteeringState(true, 5);
            entry.body = new BodyControlState(3, 90.0F);
            HiddenConstants.assertStopsAt(EntitySeeds.class, () -> EffectVariant.create(null, entry));
        } finally {
            BuiltInRegistries.ENTITY_TYPE = registered;
        }
    }
}
