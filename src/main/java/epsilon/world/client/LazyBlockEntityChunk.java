package epsilon.world.client;

import ac.epsilon.Bootstrap;
import ac.epsilon.BlockOutOfRangeException;
import ac.epsilon.BlockVisitor;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.ticks.LevelChunkTicks;

/**
 * Level chunk that materialises the stored block entities on the first block change
 * or block-entity access. Block and fluid reads are checked against the heightmap checker.
 */
final class LazyBlockEntityChunk extends LevelChunk {

    /**
     * Data this chunk was built from. It is never null, because the constructor rejects null
     * before anything else runs.
     */
    final ChunkSectionsView source;
    /**
     * Set before the restore work starts, so the getBlockEntity and setBlockEntity calls made
     * during restoration skip it instead of recursing. It is never reset, so stored data is
     * restored at most once per instance.
     */
    boolean loaded;
    /**
     * Set by every setBlockState call that passes the heightmap check, whatever the superclass
     * then returns.
     */
    boolean modified;

    /**
     * Builds the chunk at the stored chunk coordinates with empty upgrade data and empty tick
     * lists. The super call resolves inhabitedTime first, so a linkage failure there escapes as a
     * LinkageError and no chunk is created.
     */
    LazyBlockEntityChunk(ChunkSectionsView source, LevelChunkSection[] sections) {
        // requireNonNull must come first in the argument list, because the chunk position and
        // owner are both read from source.
        super(
            Objects.requireNonNull(source).owner,
            new ChunkPos(source.chunkData.chunkX(), source.chunkData.chunkZ()),
            UpgradeData.EMPTY,
            new LevelChunkTicks<>(),
            new LevelChunkTicks<>(),
            inhabitedTime(),
            sections,
            null,
            null
        );
        this.source = source;
        // Replaces the inherited sky-light sources after super returns, since the replacement
        // needs source, which only exists once the constructor can use this.
        this.skyLightSources = new SkyLightColumnSources(source.owner, source.chunkData, source.positionChecker);
    }

    /**
     * Every block-state read is checked against the heightmap checker before it reaches the stored
     * sections.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockVisitor.visit(source.positionChecker, pos.getX(), pos.getY(), pos.getZ());

        return super.getBlockState(pos);
    }

    /**
     * Same check as getBlockState, applied to fluid reads by position.
     */
    @Override
    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        BlockVisitor.visit(source.positionChecker, pos.getX(), pos.getY(), pos.getZ());

        return super.getFluidState(pos);
    }

    /**
     * The coordinate overload needs its own check, because it does not go through the BlockPos
     * variant here.
     */
    @Override
    public net.minecraft.world.level.material.FluidState getFluidState(int x, int y, int z) {
        BlockVisitor.visit(source.positionChecker, x, y, z);

        return super.getFluidState(x, y, z);
    }

    /**
     * Height queries are refused for columns the heightmap checker blocks. With no checker, this
     * reads exactly like LevelChunk.
     */
    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        if (source.positionChecker != null) {
            if (entryGuard() == 0) {
                while (spinGuard() != 0) {
                }
            }

            // The column is the chunk coordinate, shifted, plus the masked local coordinate, done
            // once per axis. The shift and mask values are resolved at run time and never written
            // here.
            if (source.positionChecker.isBlocking(
                (source.chunkData.chunkX() << firstChunkXShift()) + (x & firstLocalXMask()),
                (source.chunkData.chunkZ() << firstChunkZShift()) + (z & firstLocalZMask())
            )) {
                if (returnGuard() == 0) {
                    while (tailGuard() != 0) {
                    }
                }

                // The exception carries the checker's blocker height for the same column. That
                // height is recomputed with its own shift and mask values rather than reusing
                // those from the isBlocking call.
                throw new BlockOutOfRangeException(source.positionChecker.describe(
                    (source.chunkData.chunkX() << blockerChunkXShift()) + (x & blockerLocalXMask()),
                    (source.chunkData.chunkZ() << blockerChunkZShift()) + (z & blockerLocalZMask())
                ));
            }
        }

        // Reached only when there is no checker or the column is not blocked.
        return super.getHeight(type, x, z);
    }

    /**
     * The position check runs before restoration and before modified is set, so a rejected write
     * leaves the chunk unloaded and unmodified.
     */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockVisitor.visit(source.positionChecker, pos.getX(), pos.getY(), pos.getZ());

        // The first block change restores the stored block entities; later calls go straight to
        // the superclass.
        if (!this.loaded) {
            // This must be set before the loops below, because they call getBlockEntity on this
            // chunk, and that call restores too.
            this.loaded = true;

            // Pending entries go through owner.enqueue, while the shulker and piston data below
            // are applied within this call. The two groups therefore need not complete in map
            // order relative to each other.
            this.source.owner.enqueue(() -> {
                // Each key is a packed block position, unpacked with BlockPos.of.
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    // Every entry calls notifyChanged, even one whose block entity turns out to be
                    // missing.
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    // IMMEDIATE lets the superclass create a block entity for the block at this
                    // position when none exists yet.
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    // Stored data is applied only to an entity that exists. Otherwise the entry is
                    // rebuilt from the pending data, but only if the same key also appears in
                    // pistonData.
                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        // setBlockEntity here skips restoration because loaded is already true.
                        // The block state is read through the checked getBlockState.
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        // Inside a forEach lambda, return ends only this entry; the loop continues
                        // with the next key.
                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            // Shulker data is only written into an existing shulker box. CHECK never creates a new
            // block entity for it.
            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                // A key whose block entity is missing or of another type is skipped without error.
                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    // Writes the stored shulker state into the live block entity.
                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            // Piston data goes through the same CHECK lookup, but only into a moving-piston block
            // entity.
            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    // Writes the stored piston state into the live block entity.
                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (entryGuard() == 0) {
            while (tailGuard() != 0) {
            }
        }

        // Marked after restoration, so the restored entities are part of what the chunk holds when
        // it counts as modified.
        this.modified = true;

        // The superclass performs the actual block change after the stored entities exist.
        return super.setBlockState(pos, state, flags);
    }

    /**
     * Checked first, so a rejected position throws before any restoration. The restore loops call
     * this method again, and at that point loaded is already true.
     */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockVisitor.visit(source.positionChecker, pos.getX(), pos.getY(), pos.getZ());

        // Restores the stored block entities exactly as in setBlockState, keyed on the same loaded
        // flag.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (spinGuard() == 0) {
            while (returnGuard() != 0) {
            }
        }

        // Inner calls made during restoration also end here, reading the map as it stands at that
        // moment.
        return super.getBlockEntity(pos, creationType);
    }

    /**
     * Adding an entity restores the stored ones first, so both end up in the same map. This path
     * does no heightmap check.
     */
    @Override
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (existing != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(existing, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (existing instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (existing instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        }

        // Registered after restoration, so for an equal position this entity takes the place of
        // any restored one.
        super.addAndRegisterBlockEntity(blockEntity);
    }

    /**
     * The pending-entry loops call this method too. They reach only the superclass, because loaded
     * is set before they run.
     */
    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (existing != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(existing, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (existing instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (existing instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (entryGuard() == 0) {
            while (tailGuard() != 0) {
            }
        }

        // Stored after restoration, so for an equal position it replaces a restored entity.
        super.setBlockEntity(blockEntity);
    }

    /**
     * Removal restores first, so it acts on the restored map. No heightmap check is made here.
     */
    @Override
    public void removeBlockEntity(BlockPos pos) {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (existing != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(existing, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (existing instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity existing = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (existing instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        }

        // Removes after restoration, so an entity restored by the synchronous loops is removed as
        // well.
        super.removeBlockEntity(pos);
    }

    /**
     * The returned map includes the entities restored by the loops above that ran within this
     * call.
     */
    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (spinGuard() == 0) {
            while (returnGuard() != 0) {
            }
        }

        return super.getBlockEntities();
    }

    /**
     * The position set is read after the first restoration, in the same way as getBlockEntities.
     */
    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (entryGuard() == 0) {
            while (tailGuard() != 0) {
            }
        }

        return super.getBlockEntitiesPos();
    }

    /**
     * Saving restores first, so data that was stored but never touched is still written back.
     */
    @Override
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (spinGuard() == 0) {
            while (returnGuard() != 0) {
            }
        }

        return super.getBlockEntityNbtForSaving(pos, registries);
    }

    /**
     * Incoming NBT is handled after restoration, so its entry takes the place of a restored entity
     * at the same position.
     */
    @Override
    public void setBlockEntityNbt(CompoundTag nbt) {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (entryGuard() == 0) {
            while (tailGuard() != 0) {
            }
        }

        super.setBlockEntityNbt(nbt);
    }

    /**
     * Restores before the NBT is read, so the lookup sees the restored entities.
     */
    @Override
    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (spinGuard() == 0) {
            while (returnGuard() != 0) {
            }
        }

        return super.getBlockEntityNbt(pos);
    }

    /**
     * Restores before clearing, so the clear also covers the entities the synchronous loops just
     * restored.
     */
    @Override
    public void clearAllBlockEntities() {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (entryGuard() == 0) {
            while (tailGuard() != 0) {
            }
        }

        super.clearAllBlockEntities();
    }

    /**
     * Restores before level-load registration, so the restored entities are registered along with
     * the others.
     */
    @Override
    public void registerAllBlockEntitiesAfterLevelLoad() {
        // Same restoration and ordering rules as in setBlockState.
        if (!this.loaded) {
            this.loaded = true;

            this.source.owner.enqueue(() -> {
                this.source.chunkData.pendingBlockEntities().forEach((k, v) -> {
                    this.source.notifyChanged();

                    BlockPos bPos = BlockPos.of(k);
                    BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(bPos, LevelChunk.EntityCreationType.IMMEDIATE);

                    if (blockEntity != null) {
                        if (entryGuard() == 0) {
                            while (spinGuard() != 0) {
                            }
                        }

                        this.source.owner.applyPending(blockEntity, v);
                    } else if (this.source.chunkData.pistonData().containsKey(k)) {
                        LazyBlockEntityChunk.this.setBlockEntity(this.source.owner.createFromPending(bPos, this.getBlockState(bPos), v));

                        if (returnGuard() != 0) {
                            return;
                        }
                    }

                    while (tailGuard() != 0) {
                    }
                });
            });

            source.chunkData.shulkerData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof ShulkerBoxBlockEntity shulkerBoxBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    ShulkerStateCodec.restoreState(shulkerBoxBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });

            source.chunkData.pistonData().forEach((k, v) -> {
                this.source.notifyChanged();

                BlockEntity blockEntity = LazyBlockEntityChunk.this.getBlockEntity(BlockPos.of(k), LevelChunk.EntityCreationType.CHECK);

                if (blockEntity instanceof PistonMovingBlockEntity pistonMovingBlockEntity) {
                    if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                    }

                    PistonStateAccessor.writeState(pistonMovingBlockEntity, v);

                    if (returnGuard() != 0) {
                        return;
                    }
                }

                while (tailGuard() != 0) {
                }
            });
        } else if (spinGuard() == 0) {
            while (returnGuard() != 0) {
            }
        }

        super.registerAllBlockEntitiesAfterLevelLoad();
    }

    // The constants below are resolved once through Bootstrap.a and cached per cell;
    // the guard values only steer the empty wait loops above.

    private static long inhabitedTime() {
        // Cell 0. Called from inside the super call in the constructor, so it has to be static.
        // The long is produced by Bootstrap.a, and the number literals are passed through unread.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -8754907848468795146L,
                        -2125858011), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call throws the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The cast unboxes the Long that constant returned for long.class.
        return (long) linked.get();
    }

    /**
     * Cell 1 holds the handle of the static Bootstrap.a, shared by every other cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup must match bootstrapType exactly, or findStatic fails.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError, so this cell caches only
                // Errors, like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The shape is (Lookup, name, type, long, int) returning Object. constant relies on the
        // first parameter being a Lookup.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2. Each accessor owns one fixed index below 14, and two accessors must never share an
     * index.
     */
    private static int entryGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5819807111645619034L,
                        -2125858011), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        // The value is compared only with zero, to choose whether one of the empty loops runs.
        return (int) linked.get();
    }

    private static int spinGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2968311701601076655L,
                        -784236129), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4. The shift applied to the chunk X coordinate in the isBlocking column.
     */
    private static int firstChunkXShift() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6141447315610844417L,
                        1053820190), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5. The mask applied to the local X coordinate in the isBlocking column.
     */
    private static int firstLocalXMask() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5105522332070455433L,
                        -477314897), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 6. The chunk Z shift for the isBlocking column.
     */
    private static int firstChunkZShift() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7218810233535896960L,
                        50658859), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 7. The local Z mask for the isBlocking column.
     */
    private static int firstLocalZMask() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6414915200363756264L,
                        1283869203), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int returnGuard() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4511847928741204974L,
                        -1228437398), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int tailGuard() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5936803978032282401L,
                        -1799819989), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 10. The chunk X shift for the describe column, kept separate from cell 4.
     */
    private static int blockerChunkXShift() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 9042470767534995716L,
                        1831947249), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 11. The local X mask for the describe column.
     */
    private static int blockerLocalXMask() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8387391637910791335L,
                        1060752216), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 12. The chunk Z shift for the describe column.
     */
    private static int blockerChunkZShift() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7275652274385931110L,
                        -773525245), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 13. The local Z mask for the describe column.
     */
    private static int blockerLocalZMask() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8395575190306419252L,
                        1024036624), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Once-resolved value or linkage failure for one constant cell. */
    private static final class Linkage {
        /**
         * Size 14 matches cell indexes 0 through 13, and an index outside that range throws
         * IndexOutOfBoundsException. A null slot means the cell has not been resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is meant to be set. When error is set, value is ignored.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Threads racing to fill a cell may each resolve it, but compareAndSet keeps only the
         * first result. Every caller returns that stored result, not its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached Error instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Builds a call site through the bootstrap and requires its target type to equal
         * arguments[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap that returns a non-CallSite fails here, and the failure reaches the
                // caller as BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Produces a constant of type arguments[2] by calling the bootstrap directly.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup, or no
                // call is made.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the requested type converts the Object result. A Long
                // becomes long, for example, and a wrong type fails with ClassCastException, which
                // then gets wrapped.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the closest LinkageError. IllegalAccessException becomes
         * IllegalAccessError, for example.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // This is the fallback for any other reflective exception; the specific checks below
            // override it.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the inner exception if one exists, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked throwable escape without a throws clause. The return
         * type allows callers to write "throw pass(e)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
