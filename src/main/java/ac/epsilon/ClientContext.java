package ac.epsilon;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

/** The per-player context of one tracked client; whoever builds it sets the fields. */
public class ClientContext {
    public Entity2 entity;
    public PlayerData data;
    public PlayerItemHandler itemHandler;
    /** The tracker of what this client sees. */
    public EntityTracker world;
    public Settings settings;
    public ClientCallback callback;
    public TickRateMath tickRate;
    public ViewportSource viewport;
    public Sequences sequences;
    public Client client;
    public Timer timer;
    public long time;
    public int limit;
    public ItemState itemState;
    public FallResets fallResets;
    public VehicleState vehicleState;
    public boolean attackStrengthReset;

    /**
     * A context whose entity, data and item handler are copies and whose other fields are shared,
     * so work on the copy leaves this one's position, stats and inventory alone.
     */
    public ClientContext copy() {
        ClientContext copy = new ClientContext();
        copy.entity = entity.copy();
        copy.data = data.copy();
        copy.itemHandler = itemHandler.copy();
        copy.world = world;
        copy.settings = settings;
        copy.callback = callback;
        copy.tickRate = tickRate;
        copy.viewport = viewport;
        copy.sequences = sequences;
        copy.client = client;
        copy.timer = timer;
        copy.time = time;
        copy.limit = limit;
        copy.itemState = itemState;
        copy.fallResets = fallResets;
        copy.vehicleState = vehicleState;
        copy.attackStrengthReset = attackStrengthReset;
        return copy;
    }

    public void onAttackStrengthReset() {
        attackStrengthReset = true;
    }

    public void recordVehicleState(VehicleState state) {
        vehicleState = state;
    }

    /** Per-player settings. */
    public interface Settings {
        boolean isExempt();

        boolean fluidPhysicsEnabled();
    }

    /** The client's current viewport, or null. */
    public interface ViewportSource {
        Viewport current();
    }

    /** The client's pending sequences. */
    public interface Sequences {
        /** The sequence with this id, or null when unknown. */
        Object find(int sequenceId);
    }

    /** The client's level. */
    public interface Client {
        RegistryContext level();
    }

    /** The client's frame timer. */
    public interface Timer {
        float partialTick();
    }

    /** The player's item cooldowns. */
    public static final class ItemState {
        public Cooldowns cooldowns;
        public CooldownGroups cooldownGroups;
    }

    /** Cooldowns by group id. */
    public interface Cooldowns {
        boolean isCoolingDown(String group);

        void set(String id, int ticks);
    }

    /** Maps an item id to its cooldown group. */
    public interface CooldownGroups {
        String groupOf(String itemKey);
    }

    /** Vehicles whose fall distance the server resets, and whether resets are suspended. */
    public static final class FallResets {
        public final IntSet trackedVehicles = new IntOpenHashSet();
        public boolean suspended;

        public boolean isSuspended() {
            return suspended;
        }
    }
}
