package ac.epsilon.inventory.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ac.epsilon.ClientContext;
import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.HiddenConstants;
import ac.epsilon.RegistryContext;
import ac.epsilon.Shape;

import epsilon.world.client.ClientWorldService;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TagRegistryStateTest {
    private static final RegistryAccess.Frozen NO_REGISTRIES = new RegistryAccess.ImmutableRegistryAccess(Map.of()).freeze();

    /** The host's view: vanilla registries, no item conversion of its own. */
    private static final InventoryView ITEMS = new InventoryView() {
        public RegistryAccess.Frozen registryAccess() {
            return NO_REGISTRIES;
        }

        public Shape tooltipContext() {
            return null;
        }

        public ItemStack toItemStack(EquipmentSnapshot snapshot) {
            return ItemStack.EMPTY;
        }

        public EquipmentSnapshot fromItemStack(ItemStack stack) {
            return EquipmentSnapshot.EMPTY;
        }
    };

    @Test
    void syncedViewBuildsTheTagStateThenStopsAtTheRegistryViewWithTheServersTags() {
        ClientContext context = new ClientContext();
        RegistryContext registries = new RegistryContext() {
            public boolean interpolateFirst() {
                return false;
            }

            public boolean smoothInterpolation() {
                return false;
            }

            public ac.epsilon.InterpolationSettings interpolationSettings() {
                return null;
            }
        };
        context.client = () -> registries;
        HiddenConstants.assertStopsAt(TagSnapshot.class,
                () -> ClientWorldService.syncedView(context, ITEMS, Map.of(), Map.of()));
        // The tag state was created under the client's context before the registry view stopped.
        assertSame(registries, ClientRegistries.context());
    }

    @Test
    void vanillaTagStatesShareTheAllVanillaShapeAndEqualLoadsDigestAlike() {
        TagRegistryState a = TagRegistryState.create(Map.of(), Map.of());
        TagRegistryState b = TagRegistryState.create(Map.of(), Map.of());
        assertNull(a.getSelf());
        assertNull(b.getSelf());
        assertEquals(a.getTagLoader(), b.getTagLoader());
    }

    @Test
    void anUpdateKeysItsOwnShapeKeepsUnchangedBlocksAndDigestsTheServerVersion() {
        TagRegistryState first = TagRegistryState.create(Map.of(), Map.of());
        TagRegistryState next = TagRegistryState.update(first, first, Map.of(), NO_REGISTRIES, 3, 7);
        assertSame(next, next.getSelf());
        assertSame(first.getSnapshot(), next.getSnapshot());
        assertEquals(next.getTagLoader(), TagRegistryState.update(first, first, Map.of(), NO_REGISTRIES, 3, 7).getTagLoader());
        assertNotEquals(next.getTagLoader(), TagRegistryState.update(first, first, Map.of(), NO_REGISTRIES, 3, 8).getTagLoader());
        assertNotEquals(next.getTagLoader(), TagRegistryState.update(first, first, Map.of(), NO_REGISTRIES, 4, 7).getTagLoader());
    }
}
