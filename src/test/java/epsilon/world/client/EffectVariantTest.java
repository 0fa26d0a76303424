package epsilon.world.client;

import static ac.epsilon.HiddenConstants.assertStopsAt;

import ac.epsilon.EntityPosition;
import ac.epsilon.InteractionSnapshot;
import ac.epsilon.LinkedEntry;
import ac.epsilon.ModelEntry;
import ac.epsilon.SpawnPacket;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

import org.junit.jupiter.api.Test;

/** Special entities: the kind picked from a spawn packet, and the variant ChunkManager builds for each kind. */
class EffectVariantTest {

    @Test
    void spawnPacketStopsAtTheFirstKindCheck() {
        SpawnPacket packet = new SpawnPacket("minecraft:wind_charge", 7, UUID.randomUUID(), new EntityPosition(0, 64, 0),
                0f, 0f, 0, new EntityPosition(0, 0, 0), 0.0);
        assertStopsAt(EffectVariant.class, () -> EffectVariant.fromPacket(packet));
    }

    @Test
    void eachKindStopsWhereItsVariantIsBuilt() {
        // As ChunkManager.simulate builds them; the session itself cannot be built (ClockManagerFactory refuses).
        LinkedEntry windCharge = new LinkedEntry();
        windCharge.entityId = 7;
        windCharge.uuid = UUID.randomUUID();
        assertStopsAt(ClientWindCharge.class, () -> EffectVariant.create(null, windCharge));
        assertStopsAt(SyncedInteraction.class,
                () -> EffectVariant.create(null, new InteractionSnapshot(8, UUID.randomUUID())));

        // The host's registry bootstrap, reduced to the one type spawned here.
        EntityType<Minecart> minecart = new EntityType<>(Minecart::new, null);
        BuiltInRegistries.ENTITY_TYPE = new MappedRegistry<>(null, null) {
            @Override
            public Optional<Holder.Reference<EntityType<?>>> get(Identifier id) {
                return Optional.of(new Holder.Reference<EntityType<?>>(Holder.Reference.Type.STAND_ALONE, null, null,
                        minecart) {
                });
            }
        };
        // The entity is created, then seeded.
        assertStopsAt(EntitySeeds.class,
                () -> EffectVariant.create(null, new ModelEntry(9, UUID.randomUUID(), "minecraft:minecart")));
    }
}
