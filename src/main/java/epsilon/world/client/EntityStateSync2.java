/*
 * Moves an entity's movement, collision, fluid, fire and pending data state to and from
 * EntityState2 snapshots, reaching non-public entity fields through VarHandles. captureState reads
 * the entity and returns the caller's earlier snapshot unchanged when matchesState finds every
 * recorded field equal; otherwise it builds a new one. applyState writes a snapshot back field by
 * field. Fluids are copied in the order the fluid interaction reports them, minus non-flowing
 * entries at a skipped height, and updateFluidSides changes which fluid tag the fluid map yields
 * first. Field names and numeric settings come from bootstrap methods on first use and are cached,
 * success or failure, in the shared Linkage cell array.
 */
package epsilon.world.client;

import ac.epsilon.CollisionFlags;
import ac.epsilon.ConstantBootstrap;
import ac.epsilon.EntityState2;
import ac.epsilon.FluidEntry;
import ac.epsilon.FluidOrder;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

/**
 * Copies movement and fluid state between entities and {@link EntityState2} snapshots
 * through field handles.
 */
final class EntityStateSync2 {

    // Entity fields
    private static final VarHandle onGround = FieldHandles.findVarHandle(Entity.class, onGroundName(), boolean.class);
    /**
     * Each handle is resolved once during class initialization; a LinkageError thrown by a name
     * lookup escapes that initialization, after which the class cannot be used.
     */
    private static final VarHandle deltaMovement = FieldHandles.findVarHandle(Entity.class, deltaMovementName(), Vec3.class);
    private static final VarHandle wasTouchingWater = FieldHandles.findVarHandle(Entity.class, wasTouchingWaterName(), boolean.class);
    private static final VarHandle wasOnGround = FieldHandles.findVarHandle(Entity.class, wasOnGroundName(), boolean.class);
    private static final VarHandle inWallPosition = FieldHandles.findVarHandle(Entity.class, inWallPositionName(), Vec3.class);
    private static final VarHandle lastMovement = FieldHandles.findVarHandle(Entity.class, lastMovementName(), Vec3.class);
    private static final VarHandle inBlockState = FieldHandles.findVarHandle(Entity.class, inBlockStateName(), BlockState.class);

    // Fluid interactions
    private static final VarHandle fluidInteraction = FieldHandles.findVarHandle(Entity.class, fluidInteractionName(), EntityFluidInteraction.class);
    /**
     * Type of the per-fluid objects that getFluidEntries reads. fluidHeight and fluidFlowing are
     * bound to this class, so any object passed to them must be an instance of it.
     */
    static final Class<?> fluidInteractionClass = FieldHandles.findNestedClass(EntityFluidInteraction.class, fluidInteractionClassName());
    private static final VarHandle fluidHeight = FieldHandles.findVarHandle(fluidInteractionClass, fluidHeightName(), double.class);
    private static final VarHandle fluidFlowing = FieldHandles.findVarHandle(fluidInteractionClass, fluidFlowingName(), boolean.class);

    /**
     * Holds only static members and is never instantiated.
     */
    private EntityStateSync2() {}

    /**
     * Makes the fluid map iterate WATER first or LAVA first, as target asks, by moving one tag to
     * a new position in the map.
     */
    static void updateFluidSides(Entity entity, FluidOrder target) {
        // The reordering below changes this map object directly.
        Map fluidMap = FluidInteractionAccessor.getFluidMap((EntityFluidInteraction) fluidInteraction.get(entity));
        boolean wantWaterFirst = target == FluidOrder.WATER_FIRST;
        // Takes the first key in iteration order, so the map must be non-empty or next() throws
        // NoSuchElementException. The key is compared by identity with the WATER tag.
        boolean waterFirst = fluidMap.keySet().iterator().next() == FluidTags.WATER;
        // The order already matches the request, so nothing is moved.
        if (waterFirst == wantWaterFirst) return;

        // Re-insert the tag so the map's order puts the other fluid first
        TagKey<Fluid> tag = wantWaterFirst ? FluidTags.LAVA : FluidTags.WATER;
        // remove returns the current value, and put adds the same key back with it. In an
        // insertion-ordered map this moves the tag to the end; for example, LAVA then WATER with
        // WATER_FIRST moves LAVA behind WATER.
        fluidMap.put(tag, fluidMap.remove(tag));
    }

    /**
     * Writes back every field that captureState reads. Snapshot vectors are turned into Vec3 with
     * PlayerEntity.toVec3, and the fluid list goes through setFluidEntries.
     */
    static void applyState(Entity entity, EntityState2 state) {
        entity.noPhysics = state.noPhysics();
        onGround.set(entity, state.onGround());
        entity.horizontalCollision = state.collision().horizontalCollision();
        entity.verticalCollision = state.collision().verticalCollision();
        entity.verticalCollisionBelow = state.collision().verticalCollisionBelow();
        entity.minorHorizontalCollision = state.collision().minorHorizontalCollision();
        entity.fallDistance = state.fallDistance();
        deltaMovement.set(entity, PlayerEntity.toVec3(state.deltaMovement()));
        entity.isInPowderSnow = state.isInPowderSnow();
        entity.wasInPowderSnow = state.wasInPowderSnow();
        wasTouchingWater.set(entity, state.wasTouchingWater());
        wasOnGround.set(entity, state.wasOnGround());
        setFluidEntries(entity, state.fluids());
        // A null in-wall position stays null and is not converted.
        inWallPosition.set(entity, state.inWallPosition() == null ? null : PlayerEntity.toVec3(state.inWallPosition()));
        lastMovement.set(entity, PlayerEntity.toVec3(state.lastMovement()));
        // Hands the snapshot's pending data entries to EntityDataBridge, which stores them on the
        // entity.
        EntityDataBridge.setPendingEntries(entity, state.pendingEntries());
        entity.setRemainingFireTicks(state.remainingFireTicks());
        // A null id means no stored block state. Otherwise Block.stateById turns the numeric id
        // back into a BlockState, the counterpart of the Block.getId call in captureState.
        BlockState blockState = state.inBlockStateId() == null ? null : Block.stateById(state.inBlockStateId());
        inBlockState.set(entity, blockState);
        entity.blocksBuilding = state.blocksBuilding();
    }

    /**
     * Returns reusable unchanged when every recorded field still equals the entity's, so repeated
     * captures of an unchanged entity allocate no new snapshot. Passing null always yields a fresh
     * snapshot.
     */
    static EntityState2 captureState(Entity entity, EntityState2 reusable) {
        // Read once and shared with matchesState, so the comparison and any new snapshot see the
        // same two values.
        Vec3 inWall = (Vec3) inWallPosition.get(entity);
        BlockState stuckState = (BlockState) inBlockState.get(entity);
        if (reusable != null && matchesState(entity, inWall, stuckState, reusable)) {
            return reusable;
        }

        // Arguments must follow the EntityState2 constructor order. The two nullable fields are
        // converted only when present, and the block state is stored as its numeric id, boxed so
        // that null can mean none.
        return new EntityState2(
                entity.noPhysics,
                (boolean) onGround.get(entity),
                new CollisionFlags(entity.horizontalCollision, entity.verticalCollision, entity.verticalCollisionBelow, entity.minorHorizontalCollision),
                entity.fallDistance,
                PlayerEntity.toPosition((Vec3) deltaMovement.get(entity)),
                entity.isInPowderSnow,
                entity.wasInPowderSnow,
                (boolean) wasTouchingWater.get(entity),
                (boolean) wasOnGround.get(entity),
                getFluidEntries(entity),
                inWall == null ? null : PlayerEntity.toPosition(inWall),
                PlayerEntity.toPosition((Vec3) lastMovement.get(entity)),
                EntityDataBridge.snapshotPending(entity),
                entity.getRemainingFireTicks(),
                stuckState == null ? null : Integer.valueOf(Block.getId(stuckState)),
                entity.blocksBuilding);
    }

    /**
     * Compares every field captureState records, using Comparisons.equalsDouble for doubles and
     * Comparisons.matchesPosition for vectors. Any pending data entry, on the entity or in the
     * snapshot, makes the result false, so a snapshot that carries pending entries is never
     * reused. The nullable in-wall position and block state match only when both sides are null,
     * or both are present and equal. Evaluation stops at the first difference, so the fluid walk
     * runs only after the earlier fields match.
     */
    private static boolean matchesState(Entity entity, Vec3 inWall, BlockState stuckState, EntityState2 state) {
        CollisionFlags collision = state.collision();
        return entity.noPhysics == state.noPhysics()
                && (boolean) onGround.get(entity) == state.onGround()
                && entity.horizontalCollision == collision.horizontalCollision()
                && entity.verticalCollision == collision.verticalCollision()
                && entity.verticalCollisionBelow == collision.verticalCollisionBelow()
                && entity.minorHorizontalCollision == collision.minorHorizontalCollision()
                && Comparisons.equalsDouble(entity.fallDistance, state.fallDistance())
                && Comparisons.matchesPosition((Vec3) deltaMovement.get(entity), state.deltaMovement())
                && entity.isInPowderSnow == state.isInPowderSnow()
                && entity.wasInPowderSnow == state.wasInPowderSnow()
                && (boolean) wasTouchingWater.get(entity) == state.wasTouchingWater()
                && (boolean) wasOnGround.get(entity) == state.wasOnGround()
                && matchesFluidEntries(entity, state.fluids())
                && (inWall == null
                ? state.inWallPosition() == null
                : state.inWallPosition() != null && Comparisons.matchesPosition(inWall, state.inWallPosition()))
                && Comparisons.matchesPosition((Vec3) lastMovement.get(entity), state.lastMovement())
                && !EntityDataBridge.hasPending(entity)
                && state.pendingEntries().isEmpty()
                && entity.getRemainingFireTicks() == state.remainingFireTicks()
                && (stuckState == null
                ? state.inBlockStateId() == null
                : state.inBlockStateId() != null && Block.getId(stuckState) == state.inBlockStateId().intValue())
                && entity.blocksBuilding == state.blocksBuilding();
    }

    /**
     * Builds one entry per kept fluid, in the interaction's index order, using the id that
     * FluidInteractionAccessor.fluidId gives for that fluid and index.
     */
    static List<FluidEntry> getFluidEntries(Entity entity) {
        EntityFluidInteraction interaction = (EntityFluidInteraction) fluidInteraction.get(entity);
        // The initial capacity comes from fluidListCapacity(); the list still grows past it if
        // more fluids are kept.
        List<FluidEntry> result = new ArrayList<>(fluidListCapacity());
        int size = FluidInteractionAccessor.fluidCount(interaction);
        for (int i = 0; i < size; i++) {
            Object fluid = FluidInteractionAccessor.getFluid(interaction, i);
            double height = (double) fluidHeight.get(fluid);
            boolean flowing = (boolean) fluidFlowing.get(fluid);
            // A fluid is dropped only when its height equals skippedHeight() and it is not
            // flowing. The list can therefore be shorter than fluidCount, or empty.
            if (height != skippedHeight() || flowing) {
                result.add(new FluidEntry(FluidInteractionAccessor.fluidId(fluid, i), height, flowing));
            }
        }
        return result;
    }

    /**
     * Walks the entity's fluids and the expected entries together. index is the next entry to
     * match and advances only when the id, the height (checked with equalsDouble) and the flowing
     * flag all match. Non-flowing fluids at ignoredHeight() are passed over without using up an
     * entry.
     */
    private static boolean matchesFluidEntries(Entity entity, List<FluidEntry> entries) {
        EntityFluidInteraction interaction = (EntityFluidInteraction) fluidInteraction.get(entity);
        int index = 0;
        int size = FluidInteractionAccessor.fluidCount(interaction);
        for (int i = 0; i < size; i++) {
            Object fluid = FluidInteractionAccessor.getFluid(interaction, i);
            // The id is read before the index check, so it is computed for every fluid, including
            // those after a mismatch.
            int id = FluidInteractionAccessor.fluidId(fluid, i);
            // Once index is negative, this branch sets it to mismatchIndex() and moves on without
            // reading height or flowing.
            if (index < 0) {
                index = mismatchIndex();
                continue;
            }

            double height = (double) fluidHeight.get(fluid);
            boolean flowing = (boolean) fluidFlowing.get(fluid);
            if (height == ignoredHeight() && !flowing) continue;
            // The entity still has a kept fluid after every entry has been matched, so the two
            // sequences differ in length.
            if (index == entries.size()) {
                index = mismatchIndex();
                continue;
            }

            FluidEntry entry = entries.get(index);
            // Any difference in id, height or flowing flag ends the in-order match at this entry.
            if (entry.fluidId() != id
                    || !Comparisons.equalsDouble(height, entry.height())
                    || entry.flowing() != flowing) {
                index = failedIndex();
                continue;
            }

            // Example: entries [water, 0.5, not flowing] against fluids water at 0.5 not flowing,
            // then a fluid at ignoredHeight() not flowing. The first fluid matches and index
            // becomes 1, the second is passed over, and 1 equals entries.size().
            index++;
        }

        // A clean walk ends here with index equal to entries.size(), having matched each entry
        // once. If the entity has fewer kept fluids than entries, index stays below the size.
        return index == entries.size();
    }

    /**
     * Gives the whole list to FluidInteractionAccessor.setFluids for the entity's current
     * interaction object. applyState relies on this to restore the fluids that getFluidEntries
     * recorded.
     */
    static void setFluidEntries(Entity entity, List<FluidEntry> entries) {
        FluidInteractionAccessor.setFluids((EntityFluidInteraction) fluidInteraction.get(entity), entries);
    }

    /**
     * Writes the height and flowing flag onto one per-fluid object. holder must be an instance of
     * fluidInteractionClass, or the VarHandle throws ClassCastException.
     */
    static void setFluidData(Object holder, double height, boolean flowing) {
        fluidHeight.set(holder, height);
        fluidFlowing.set(holder, flowing);
    }

    /**
     * Resolves the field name once through the string bootstrap and caches it in cell 0. A
     * LinkageError, including a cached failure rethrown by stringBootstrap(), is stored in the
     * cell as well, so every later call rethrows that same error and does not retry. Other Errors
     * propagate without being cached.
     */
    private static String onGroundName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep uses compare-and-set, so when two threads resolve at the same time, both
                // return whichever result was stored first.
                linked = Linkage.keep(0,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        -1419309465), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Looks up the static bootstrap method on ConstantBootstrap with the type from
     * stringBootstrapType() and caches the handle in cell 1, which every name method shares. A
     * ReflectiveOperationException is turned into a LinkageError by Linkage.failure before it is
     * cached, so callers only ever see LinkageError.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the arguments that the name methods pass to Linkage.constant: a lookup, a name,
     * String.class, a string and an int, returning a String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy, cached resolution as onGroundName, stored in cell 2.
     */
    private static String deltaMovementName() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -435557075), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 3.
     */
    private static String wasTouchingWaterName() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1824370173), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 4.
     */
    private static String wasOnGroundName() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 1541015373), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 5.
     */
    private static String inWallPositionName() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1773875149), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 6.
     */
    private static String lastMovementName() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 468538030), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 7.
     */
    private static String inBlockStateName() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1338229338), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 8.
     */
    private static String fluidInteractionName() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -62305477), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Resolves the simple name that findNestedClass uses to locate fluidInteractionClass, cached
     * in cell 9.
     */
    private static String fluidInteractionClassName() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        302011537), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 10.
     */
    private static String fluidHeightName() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", 124103099), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same resolution pattern, cell 11.
     */
    private static String fluidFlowingName() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -1496821533), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Bootstrap for numeric settings, looked up and cached in cell 13 the same way as
     * stringBootstrap().
     */
    private static MethodHandle valueBootstrap() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "", valueBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(13, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as stringBootstrapType, but with a long in fourth place and an Object result.
     * Linkage.constant then converts that result to the primitive type requested.
     */
    private static MethodType valueBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached in cell 17 as a boxed Integer and unboxed on every call.
     */
    private static int fluidListCapacity() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, 5737380812999303491L,
                        -431533423), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Height that getFluidEntries treats as absent for a non-flowing fluid; cached in cell 18.
     */
    private static double skippedHeight() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(valueBootstrap(), MethodHandles.lookup(), "", double.class, -1642903280549898238L,
                        -547757394), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Value assigned to index in matchesFluidEntries when the entity has more kept fluids than
     * entries, or after an earlier mismatch; cached in cell 19.
     */
    private static int mismatchIndex() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, -2977801023988297404L,
                        -519114489), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Height that matchesFluidEntries passes over for a non-flowing fluid. It is resolved
     * separately from skippedHeight(), in cell 20.
     */
    private static double ignoredHeight() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(valueBootstrap(), MethodHandles.lookup(), "", double.class, 7432282857563368005L,
                        -1634532288), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Value assigned to index when a fluid differs from its entry; cached in cell 21.
     */
    private static int failedIndex() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(valueBootstrap(), MethodHandles.lookup(), "", int.class, 4017895560299559769L,
                        -675095302), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Caches each resolved constant or handle, or the linkage error it failed with. */
    private static final class Linkage {
        /**
         * One slot per resolved constant or handle, and a null slot means not yet resolved. Each
         * accessor uses a fixed index, which must be below 22 and must not be shared by two
         * constants.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        /**
         * Callers store either a value with a null error, or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first result stored in a cell survives, and the losing thread's result is
         * discarded. The caller always gets back the stored one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the same error instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs bootstrap and checks that the result is a CallSite.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType, and the call site's target must have
                // exactly that type.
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
         * Runs a constant bootstrap and returns its result converted to the type in arguments[2].
         * Every failure leaves as an Error, so the callers' LinkageError catch covers each
         * bootstrap problem.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap needs a Lookup as its first parameter and at least a name after it;
                // any other shape is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke converts the bootstrap's Object result to the requested
                // type, unboxing for int or double. A null result for a primitive, or a result of
                // the wrong kind such as a String requested as int, throws here and is wrapped
                // below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is; otherwise access, method and field failures become
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception. When the exception has a cause, that cause is attached
            // instead.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is erased, so the cast is unchecked and any throwable, checked or not, is thrown
         * without a throws clause. The RuntimeException return type only lets a caller write throw
         * pass(x); the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
