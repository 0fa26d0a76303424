package ac.epsilon.inventory.client;

import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.RegistryContext;
import ac.epsilon.Shape;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization.NetworkPayload;
import net.minecraft.world.item.ItemStack;

/**
 * The inventory side of one client: registries whose tag queries answer with the server's tags,
 * and the tag state that pooled sessions are keyed by. Items convert through the host's view.
 */
public final class SyncedInventoryView implements InventoryView {
    private final InventoryView items;
    private final TagSnapshot snapshot;
    private final RegistryAccess.Frozen registryAccess;
    private final TagRegistryState first;
    private final TagRegistryState tagState;

    private SyncedInventoryView(InventoryView items, TagSnapshot snapshot, TagRegistryState first, TagRegistryState tagState) {
        this.items = items;
        this.snapshot = snapshot;
        this.registryAccess = snapshot.wrapRegistries(items.registryAccess());
        this.first = first;
        this.tagState = tagState;
    }

    /**
     * Builds the view from the server's registries and tag payloads; the tag state is created under
     * the client's registry context.
     */
    public static SyncedInventoryView create(RegistryContext context, InventoryView items,
            Map<ResourceKey<?>, Registry<?>> registries, Map<ResourceKey<? extends Registry<?>>, NetworkPayload> tags) {
        ClientRegistries.setContext(context);
        TagRegistryState state = TagRegistryState.create(registries, tags);
        return new SyncedInventoryView(items, TagSnapshot.EMPTY.withTags(tags, items.registryAccess()), state, state);
    }

    /** The view after the server's tag update, whose tag state is compared with this one's and the first. */
    public SyncedInventoryView update(Map<ResourceKey<? extends Registry<?>>, NetworkPayload> tags, long tagsVersion,
            long tagsDigest) {
        TagRegistryState next = TagRegistryState.update(tagState, first, tags, items.registryAccess(), tagsVersion, tagsDigest);
        return new SyncedInventoryView(items, snapshot.withTags(tags, items.registryAccess()), first, next);
    }

    @Override
    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    @Override
    public Shape tooltipContext() {
        return tagState;
    }

    @Override
    public ItemStack toItemStack(EquipmentSnapshot snapshot) {
        return items.toItemStack(snapshot);
    }

    @Override
    public EquipmentSnapshot fromItemStack(ItemStack stack) {
        return items.fromItemStack(stack);
    }
}
