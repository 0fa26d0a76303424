package epsilon.world.client;

import ac.epsilon.ClientCallback;
import ac.epsilon.ClientContext;
import ac.epsilon.ClientEvent;
import ac.epsilon.ClientState;
import ac.epsilon.ColorKind;
import ac.epsilon.EntityExtraState;
import ac.epsilon.EntityKind;
import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.InteractionSnapshot;
import ac.epsilon.LinkedEntry;
import ac.epsilon.ModelEntry;
import ac.epsilon.MoveContext;
import ac.epsilon.PendingBlockEntity;
import ac.epsilon.Shape;
import ac.epsilon.TrackedKind;
import ac.epsilon.inventory.client.InventoryView;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/**
 * The replica level of one pooled session: SessionPool creates it for a (dimension, level rules,
 * shape) key, binds it to one player, and takes it back on close().
 */
final class ChunkManager extends TickScaledLevel implements AutoCloseable, CollisionWorld {
    /** Vanilla ClientLevel's limit of chained neighbour updates. */
    private static final int MAX_CHAINED_NEIGHBOR_UPDATES = 1000000;

    final SessionPool pool;
    final ClientWorldState environment;
    final CacheKeys key;

    /** The bound player; set by bind, null while pooled. */
    ClientContext context;
    InventoryView view;
    EntityTrackerHolder entities;
    /** The bound work counter; may be null. */
    ClientCallback callback;
    /** Set by BatchingHandler while this session runs a batch. */
    boolean batched;
    MoveContext moveContext;
    private Shape outerShape;

    private final ChunkSourceAdapter chunkSource;
    private final EntityLookup entityLookup;
    private final TickRateCopier tickRates;
    private final ClockManager clocks;

    /** Entity id to the PlayerEntity or EffectVariant built for it in this session. */
    private final Int2ObjectOpenHashMap<Object> simulated = new Int2ObjectOpenHashMap<>();
    private ClientPlayer localPlayer;

    /** Batched events per sequence id, in arrival order. */
    private final Int2ObjectLinkedOpenHashMap<List<ClientEvent>> sequences = new Int2ObjectLinkedOpenHashMap<>();
    private int extensions;

    /** Block-entity restores waiting to run; see enqueue. */
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean draining;

    ChunkManager(SessionPool pool, ClientWorldState environment, CacheKeys key) {
        super(levelData(key), key.dim().dimensionKey(), key.dim().registry(), key.dim().dimensionType(), true, false,
                key.seededTime(), MAX_CHAINED_NEIGHBOR_UPDATES);
        this.pool = pool;
        this.environment = environment;
        this.key = key;
        this.chunkSource = new ChunkSourceAdapter(this);
        this.entityLookup = new EntityLookup(this);
        this.tickRates = new TickRateCopier();
        // The supplier reads the current binding on every call.
        this.clocks = ClockManagerFactory.createClockManager(() -> context.tickRate);
    }

    private static ClientLevel.ClientLevelData levelData(CacheKeys key) {
        ClientLevel.ClientLevelData data = new ClientLevel.ClientLevelData(key.difficulty(), key.hardcore(), false);
        data.setRaining(key.raining());
        return data;
    }

    boolean matches(ClientContext context, DimensionInfo dim, Shape shape) {
        return key.matches(context, dim, shape);
    }

    void bind(ClientContext context, InventoryView view, EntityTrackerHolder entities, ClientCallback callback) {
        this.context = context;
        this.view = view;
        this.entities = entities;
        this.callback = callback;
        entityLookup.setSections(entities);
        tickRates.copyFrom(context.tickRate);
        // A session opened inside another (PositionSyncHandler does) gives the outer one's shape back on close.
        outerShape = ClientState.currentShape();
        ClientState.setCurrentShape(key.shape());
        EntitySeeds.seedLevel(this);
    }

    /** Clears the per-session state and returns this session to the pool. */
    @Override
    public void close() {
        simulated.clear();
        localPlayer = null;
        sequences.clear();
        extensions = 0;
        batched = false;
        pending.clear();
        chunkSource.clearChunks();
        entityLookup.close();
        ClientState.setCurrentShape(outerShape);
        outerShape = null;
        context = null;
        view = null;
        entities = null;
        callback = null;
        pool.release(this);
    }

    /** Writes the simulation back to the tracked state. */
    void commit() {
        if (localPlayer != null) {
            localPlayer.pushToServer();
        }
        for (Object built : simulated.values()) {
            if (built instanceof PlayerEntity player) {
                player.saveToData();
            } else {
                ((EffectVariant) built).clientTick();
            }
        }
        for (Object sections : chunkSource.chunks.values()) {
            ((ChunkSectionsView) sections).syncToClient();
        }
    }

    /** The local player, built on first use after bind. */
    ClientPlayer getLocalPlayer() {
        if (localPlayer == null) {
            localPlayer = new ClientPlayer(this, view);
            EntitySeeds.seedEntityAndLevel(localPlayer);
        }
        return localPlayer;
    }

    PlayerEntity entity(int id) {
        return (PlayerEntity) entityOf(id);
    }

    /** The session's entity for a tracked id; null when the tracker has no entry. */
    Entity entityOf(int id) {
        if (id == context.data.entityId) {
            return getLocalPlayer();
        }
        Object built = simulate(id);
        if (built == null) {
            return null;
        }
        return built instanceof EffectVariant variant ? variant.getEntity() : (Entity) built;
    }

    Entity entityOf(EntityKind kind) {
        return entityOf(switch (kind) {
            case LinkedEntry k -> k.entityId;
            case InteractionSnapshot k -> k.entityId;
            case ColorKind k -> k.entityId;
            case TrackedKind k -> k.entityId;
            case ModelEntry k -> k.entityId;
        });
    }

    /** The cached PlayerEntity or EffectVariant for id, built from the tracked entry on first use. */
    private Object simulate(int id) {
        Object built = simulated.get(id);
        if (built != null) {
            return built;
        }
        Object tracked = context.world.get(id);
        Entity entity;
        if (tracked instanceof EntityExtraState state) {
            PlayerEntity player = new PlayerEntity(this, state);
            built = player;
            entity = player;
        } else if (tracked instanceof EntityKind kind) {
            EffectVariant variant = EffectVariant.create(this, kind);
            built = variant;
            entity = variant.getEntity();
        } else {
            return null;
        }
        simulated.put(id, built);
        entityLookup.trackEntity(entity);
        return built;
    }

    /** The handle of an entity: its id, so that entityOf(handleOf(e)) == e within a session. */
    Integer handleOf(Entity e) {
        return e.getId();
    }

    AABB boundsOf(int id) {
        return entityOf(id).getBoundingBox();
    }

    void recordLookup(int n) {
        if (callback != null) {
            callback.addWork(n);
        }
    }

    /** Entity ids this client tracks. */
    IntPredicate sectionFilter() {
        return id -> entities.getTracker().containsId(id);
    }

    ClientCallback getCallback() {
        return callback;
    }

    /** Counts the fluid-scan volume of the box as work. */
    AABB adjustBox(AABB box) {
        BlockCollisions.accountVolume(callback, box);
        return box;
    }

    /** Finishes pending restores before the next live chunk is built. */
    void prepareChunkLoad() {
        drain();
    }

    /** Runs the task now, or right after the current one when called from inside a task. */
    void enqueue(Runnable task) {
        pending.add(task);
        drain();
    }

    private void drain() {
        if (draining) {
            return;
        }
        draining = true;
        try {
            Runnable task;
            while ((task = pending.poll()) != null) {
                task.run();
            }
        } finally {
            draining = false;
        }
    }

    void applyPending(BlockEntity be, PendingBlockEntity p) {
        be.loadWithComponents(readNbt(p), registryAccess());
    }

    BlockEntity createFromPending(BlockPos pos, BlockState state, PendingBlockEntity p) {
        return BlockEntity.loadStatic(pos, state, readNbt(p), registryAccess());
    }

    /** Decodes the stored NBT bytes, the inverse of ChunkSectionsView's writeNbt. */
    private static CompoundTag readNbt(PendingBlockEntity p) {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(p.nbt())).readNbt();
    }

    ItemStack toItemStack(EquipmentSnapshot s) {
        return view.toItemStack(s);
    }

    EquipmentSnapshot fromItemStack(ItemStack stack) {
        return view.fromItemStack(stack);
    }

    /** Called after every move of the local player with the horizontal distance moved; no-op. */
    void onPlayerMoved(ClientPlayer p, float dx, float dz) {
    }

    void warn(String message) {
        System.getLogger(ChunkManager.class.getName()).log(System.Logger.Level.WARNING, message);
    }

    boolean fits(int sequenceId, int limit) {
        return extensions < limit;
    }

    void extend(int sequenceId) {
        extensions++;
    }

    List<ClientEvent> sequence(int sequenceId) {
        return sequences.computeIfAbsent(sequenceId, id -> new ArrayList<>());
    }

    /** Hands each batched event to the entity of its sequence; the local player and unknown ids are skipped. */
    void process() {
        for (Int2ObjectMap.Entry<List<ClientEvent>> entry : sequences.int2ObjectEntrySet()) {
            int id = entry.getIntKey();
            if (id == context.data.entityId) {
                continue;
            }
            List<ClientEvent> events = new ArrayList<>(entry.getValue());
            // Movement events go to the tracked state before the PlayerEntity is built from it, so
            // that commit's saveToData does not write the old position back over them.
            if (context.world.get(id) instanceof EntityExtraState state) {
                try (PositionSyncHandler sync = new PositionSyncHandler(context, state, () -> pool.acquireDefault(context, view), callback)) {
                    events.removeIf(sync::handlePacket);
                }
            }
            Object target = events.isEmpty() ? null : simulate(id);
            if (target == null) {
                continue;
            }
            for (ClientEvent event : events) {
                if (target instanceof PlayerEntity player) {
                    player.handleUpdate(event);
                } else {
                    ((EffectVariant) target).applyUpdate(event);
                }
            }
        }
    }

    @Override
    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    protected LevelEntityGetter<Entity> getEntities() {
        return entityLookup;
    }

    @Override
    public TickRateManager tickRateManager() {
        return tickRates;
    }

    @Override
    public ClockManager clockManager() {
        return clocks;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return environment.updateWorldBorder(context.tickRate);
    }

    @Override
    public Scoreboard getScoreboard() {
        return environment.updateScoreboard(context.world);
    }

    @Override
    public Entity getEntity(int id) {
        return entityOf(id);
    }

    /** The local player plus the remote players already built in this session. */
    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        players.add(getLocalPlayer());
        for (Object built : simulated.values()) {
            if (built instanceof PlayerEntity player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Plains everywhere, as vanilla ClientLevel does. */
    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }
}
