/*
 * Holds a snapshot of one chunk section for client-side queries. At construction it wraps the
 * block and biome containers in PaletteSnapshot objects, reads four short counters straight from
 * the section through VarHandles, and folds all of these into a hash that equals also relies on.
 * Block, biome, tag, light-flag and occlusion queries read the wrapped section or the snapshots.
 * The costlier results are cached lazily in per-instance fields, keyed by block source or by the
 * current Shape. inheritCache carries occlusion shapes over from an older snapshot, and serialize
 * and fromSerialized turn an instance into an Object array and back, while the linkedConstant
 * methods resolve their values on first use through bootstrap handles cached in shared LinkageCell
 * slots.
 */
package epsilon.world.client;

import ac.epsilon.BlockStateSource;
import ac.epsilon.BootstrapHost;
import ac.epsilon.CachedModifier;
import ac.epsilon.ClientCallback;
import ac.epsilon.ClientState;
import ac.epsilon.Shape;
import ac.epsilon.SlotMap;
import ac.epsilon.TagCategory;
import ac.epsilon.client.FieldHandles;
import ac.epsilon.inventory.client.InventoryView;

import io.netty.buffer.Unpooled;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Equality and hashing use only values captured in the constructor, so the lazily filled cache
 * fields never affect whether two instances compare equal or which hash bucket they land in.
 */
public final class LevelChunkSection2 implements RawSection, CachedModifier {
    /**
     * Bound once in the static block to short fields of LevelChunkSection; the constructor reads
     * the counters through them and fromSerialized writes them back into a freshly read section.
     */
    private static final VarHandle nonEmptyBlockCountHandle;
    private static final VarHandle tickingBlockCountHandle;
    private static final VarHandle tickingFluidCountHandle;
    private static final VarHandle fluidCountHandle;

    /**
     * hasTag stores 0 for an unchecked category and tests its result against linkedConstant2, the
     * same source as STATE_YES.
     */
    private static final byte STATE_UNKNOWN = (byte) linkedConstant0();
    private static final byte STATE_NO = (byte) linkedConstant1();
    private static final byte STATE_YES = (byte) linkedConstant2();
    /**
     * Applied to every value computeFlags returns, so bits collected beyond the mask stay in
     * lightFlags but never reach callers.
     */
    private static final int FLAG_MASK = linkedConstant3();
    private static final int FLAG_SHIFT = linkedConstant4();
    /**
     * Taken from the enum length so each hasTag array has exactly one byte per TagCategory
     * ordinal.
     */
    private static final int TAG_COUNT = TagCategory.values().length;
    private static final int HASH_SEED = linkedConstant5();

    static {
        // Each field name comes from a linkedConstant method; a LinkageError raised while
        // resolving a name is thrown out of class initialization, because that call stores and
        // rethrows it.
        nonEmptyBlockCountHandle = FieldHandles.findVarHandle(LevelChunkSection.class, linkedConstant6(), short.class);
        tickingBlockCountHandle = FieldHandles.findVarHandle(LevelChunkSection.class, linkedConstant7(), short.class);
        tickingFluidCountHandle = FieldHandles.findVarHandle(LevelChunkSection.class, linkedConstant8(), short.class);
        fluidCountHandle = FieldHandles.findVarHandle(LevelChunkSection.class, linkedConstant9(), short.class);
    }

    /**
     * The live section; block lookups, tag checks, air and fluid tests and copies read it
     * directly, while the counters below are frozen at construction.
     */
    final LevelChunkSection section;
    final InventoryView registry;
    /**
     * Wrappers over the section's containers; they feed valueAt lookups, shape creation, flag
     * collection and the equality check.
     */
    private final PaletteSnapshot blockStates;
    private final PaletteSnapshot biomes;
    /**
     * Counters read once in the constructor; later changes to the section do not alter them, the
     * hash or equals.
     */
    private final short nonEmptyBlocks;
    private final short tickingBlocks;
    private final short fluids;
    private final short tickingFluids;
    private final int hash;
    /**
     * Maps a block source to its VoxelShape2; starts null and is replaced by each SlotMap.put or
     * remap result.
     */
    private SlotMap blockCache;
    /**
     * At most one block source whose shape creation returned null is kept here instead of in
     * blockCache.
     */
    private BlockStateSource untrackedSource;
    /**
     * 0 means not computed yet; computeFlags fills it on first call.
     */
    private int lightFlags;
    /**
     * Maps a Shape taken from ClientState.currentShape to a byte array of per-category tag
     * results.
     */
    private SlotMap tagCache;

    /**
     * The registry is kept so serialize can emit it and fromSerialized can rebuild containers from
     * its registry access.
     */
    LevelChunkSection2(LevelChunkSection section, InventoryView registry) {
        this.section = section;
        this.registry = registry;
        this.blockStates = new PaletteSnapshot(section.getStates());
        this.biomes = new PaletteSnapshot(section.getBiomes());
        this.nonEmptyBlocks = (short) nonEmptyBlockCountHandle.get(section);
        this.tickingBlocks = (short) tickingBlockCountHandle.get(section);
        this.fluids = (short) tickingFluidCountHandle.get(section);
        this.tickingFluids = (short) fluidCountHandle.get(section);
        // Multiply-add over the two palette hashes and then the four counters; the last step
        // reuses the multiplier from the first.
        int hashCode = blockStates.hashCode() * linkedConstant10() + biomes.hashCode();
        hashCode = hashCode * linkedConstant11() + this.nonEmptyBlocks;
        hashCode = hashCode * linkedConstant12() + this.tickingBlocks;
        hashCode = hashCode * linkedConstant13() + this.fluids;
        this.hash = hashCode * linkedConstant10() + this.tickingFluids;
    }

    /**
     * Produces an Object array holding the registry, the section's network bytes and the four
     * captured counters, in the slots fromSerialized reads back.
     */
    public Object serialize() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Writing into an unpooled heap buffer and copying out the readable bytes lets the
            // buffer be released in the finally block whatever happens.
            section.write(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            // Slots 0 and 1 are fixed; the counter slots come from linkedConstant15 to 18, and
            // fromSerialized reads from linkedConstant20 to 23, so both sets must name the same
            // positions for a round trip.
            Object[] out = new Object[linkedConstant14()];
            out[0] = registry;
            out[1] = data;
            out[linkedConstant15()] = nonEmptyBlocks;
            out[linkedConstant16()] = tickingBlocks;
            out[linkedConstant17()] = fluids;
            out[linkedConstant18()] = tickingFluids;
            return out;
        } finally {
            buf.release();
        }
    }

    /**
     * Expects an array shaped like serialize's output; a different type in any slot fails with
     * ClassCastException.
     */
    public static LevelChunkSection2 fromSerialized(Object state) {
        Object[] in = (Object[]) state;
        InventoryView registry = (InventoryView) in[0];
        // A new empty section is built from the registry's access so read has containers to fill.
        LevelChunkSection section = new LevelChunkSection(PalettedContainerFactory.create(registry.registryAccess()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer((byte[]) in[1]));
        try {
            section.read(buf);
            // Bytes left over after read mean the data did not match this section layout, so the
            // input is rejected; the buffer is still released by the finally block.
            if (buf.isReadable()) {
                throw new IllegalArgumentException(linkedConstant19());
            }
        } finally {
            buf.release();
        }
        // The stored counters are written after read so the rebuilt section carries the exact
        // values the serialized snapshot held, which the constructor then reads back.
        nonEmptyBlockCountHandle.set(section, ((Short) in[linkedConstant20()]).shortValue());
        tickingBlockCountHandle.set(section, ((Short) in[linkedConstant21()]).shortValue());
        tickingFluidCountHandle.set(section, ((Short) in[linkedConstant22()]).shortValue());
        fluidCountHandle.set(section, ((Short) in[linkedConstant23()]).shortValue());
        return new LevelChunkSection2(section, registry);
    }

    /**
     * Copies the wrapped section and passes the copy's containers, not this section's, to
     * unwrapSingleValue.
     */
    LevelChunkSection copySection() {
        LevelChunkSection copy = section.copy();
        PaletteSnapshot.unwrapSingleValue(copy.getStates());
        PaletteSnapshot.unwrapSingleValue(copy.getBiomes());
        return copy;
    }

    InventoryView getRegistry() {
        return registry;
    }

    /**
     * Same check as hasAirOnly; this one fulfils the RawSection contract.
     */
    @Override
    public boolean isEmpty() {
        return section.hasOnlyAir();
    }

    boolean hasAirOnly() {
        return section.hasOnlyAir();
    }

    boolean hasFluid() {
        return section.hasFluid();
    }

    BlockState getBlockState(int x, int y, int z) {
        // An all-air section answers with the default air state without reading its container.
        return section.hasOnlyAir() ? Blocks.AIR.defaultBlockState() : section.getBlockState(x, y, z);
    }

    /**
     * Uses the captured count, not the live section, so a section that had no non-empty blocks at
     * snapshot time always yields 0 without touching the palette.
     */
    int getPaletteIndex(int x, int y, int z) {
        return nonEmptyBlocks == 0
                ? 0
                : getBlockIndex(x, y, z);
    }

    /**
     * Answers from light flags where possible, then from a cached or newly created VoxelShape2 for
     * the given block source.
     */
    @Override
    public boolean isOccluded(BlockStateSource blockSource, int direction, int x1, int y1, int z1, int x2, int y2, int z2, ClientCallback context) {
        // Direction 1 is decided by bit 0 of the flags alone, with no shape lookup.
        if (direction == 1) {
            return (computeFlags(blockSource) & 1) != 0;
        }
        // For the two directions named by linkedConstant27 and 28, a clear flag bit returns false
        // at once; a set bit falls through to the shape test.
        if (direction == linkedConstant27() || direction == linkedConstant28()) {
            if ((computeFlags(blockSource) & linkedConstant27()) == 0) return false;
        }
        // A source already remembered as untracked is answered by VoxelShape2.isUntracked without
        // a cache lookup.
        if (untrackedSource == blockSource) {
            return VoxelShape2.isUntracked(direction);
        }

        // Shapes are cached per block source; the first source without a shape is remembered instead.
        VoxelShape2 shape = (VoxelShape2) SlotMap.get(blockCache, blockSource);
        if (shape == null) {
            shape = VoxelShape2.create(blockStates, blockSource, context);
            // Only the first source with no shape is remembered; any later one is cached as EMPTY
            // so it is not rebuilt on every call.
            if (shape == null) {
                if (untrackedSource == null) {
                    untrackedSource = blockSource;
                    return VoxelShape2.isUntracked(direction);
                }
                shape = VoxelShape2.EMPTY;
            }
            // The result of put is stored back because the first put runs on a null map and must
            // hand back the map it made.
            blockCache = SlotMap.put(blockCache, blockSource, shape);
            return shape.occludes(direction, x1, y1, z1, x2, y2, z2);
        }

        return shape.occludes(direction, x1, y1, z1, x2, y2, z2);
    }

    /**
     * Replaces blockCache wholesale, so any entries this snapshot cached before the call are lost;
     * it belongs right after construction, before occlusion queries.
     */
    void inheritCache(LevelChunkSection2 oldSnapshot, long[] written, ClientCallback context) {
        // Each old entry is rebuilt by combine from the old shape, the written array and both
        // snapshots' block states.
        blockCache = SlotMap.remap(oldSnapshot.blockCache, (source, shape) -> VoxelShape2.combine(
                (VoxelShape2) shape,
                written,
                oldSnapshot.blockStates,
                blockStates,
                (BlockStateSource) source,
                context));

        // The old untracked source has no shape, so combine is called with null; an EMPTY result
        // keeps it untracked here, another non-null shape is cached, and null leaves it to be
        // worked out on its next query.
        if (oldSnapshot.untrackedSource == null) {
            return;
        } else {
            VoxelShape2 shape = VoxelShape2.combine(
                    null,
                    written,
                    oldSnapshot.blockStates,
                    blockStates,
                    oldSnapshot.untrackedSource,
                    context);
            if (shape == VoxelShape2.EMPTY) {
                untrackedSource = oldSnapshot.untrackedSource;
            } else if (shape != null) {
                blockCache = SlotMap.put(blockCache, oldSnapshot.untrackedSource, shape);
            }
        }
    }


    /**
     * Results are cached per Shape, so a new value from ClientState.currentShape starts with a
     * fresh, unchecked array.
     */
    public boolean hasTag(TagCategory category) {
        Shape version = ClientState.currentShape();
        byte[] states = (byte[]) SlotMap.get(tagCache, version);
        if (states == null) {
            tagCache = SlotMap.put(tagCache, version, states = new byte[TAG_COUNT]);
        }
        byte state = states[category.ordinal()];
        // 0 means the category has not been checked yet for this section
        if (state == 0) {
            TagKey tag = TagKeys.keyOf(category);
            // maybeHas scans the section for a state in the category's tag; a hit stores
            // linkedConstant29, a miss stores 1, and both are non-zero so the check is not
            // repeated for this Shape.
            states[category.ordinal()] = state = (byte) (section.maybeHas(blockState -> blockState.is(tag))
                    ? linkedConstant29()
                    : 1);
        }
        // The stored byte is compared with the same value STATE_YES holds.
        return state == linkedConstant2();
    }

    @Override
    public int computeFlags(BlockStateSource blockSource) {
        // Computed lazily; 0 means not computed yet
        int flags = lightFlags;
        if (flags == 0) {
            // The stored value comes from whichever block source first reaches here; later calls
            // with another source get the same flags. If the combined result were 0, the next call
            // would compute it again.
            flags = lightFlags = linkedConstant30() | blockStates.collectFlags(blockSource, linkedConstant31());
        }
        return flags & FLAG_MASK;
    }

    /**
     * Same steps as copySection, but usable on any section without a snapshot instance.
     */
    static LevelChunkSection copyWithoutCaches(LevelChunkSection section) {
        LevelChunkSection copy = section.copy();
        PaletteSnapshot.unwrapSingleValue(copy.getStates());
        PaletteSnapshot.unwrapSingleValue(copy.getBiomes());
        return copy;
    }


    public int getBlockIndex(int x, int y, int z) {
        // Packs the coordinates into one index: y and z are shifted by constant widths and x is
        // ORed in unshifted, so an x wider than the z shift would overlap z's bits.
        return blockStates.valueAt((y << linkedConstant32()) | (z << linkedConstant17()) | x);
    }

    public int getBiomeIndex(int x, int y, int z) {
        // Same packing as getBlockIndex but with the biome container's shift widths.
        return biomes.valueAt((y << linkedConstant22()) | (z << linkedConstant15()) | x);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // The stored hash rejects most mismatches first; the palette comparisons come last, after
        // the cheaper integer checks.
        return object instanceof LevelChunkSection2 other
                && hash == other.hash
                && nonEmptyBlocks == other.nonEmptyBlocks
                && tickingBlocks == other.tickingBlocks
                && fluids == other.fluids
                && tickingFluids == other.tickingFluids
                && blockStates.equals(other.blockStates)
                && biomes.equals(other.biomes);
    }

    @Override
    public int hashCode() {
        // Returns the value computed once in the constructor.
        return hash;
    }

    /**
     * Slot 0 is filled on first call by running the linkedHandle0 bootstrap through
     * LinkageCell.constant; a LinkageError is stored in the slot so every later call rethrows it.
     */
    private static int linkedConstant0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 5770126916205932259L, -1640156397), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        // Unboxes the value; a slot holding an error throws it from get before this cast.
        return (int) linked.get();
    }

    /**
     * Finds the static bootstrap on BootstrapHost once and caches it in slot 1; reflective
     * failures are turned into matching LinkageErrors by failure.
     */
    private static MethodHandle linkedHandle0() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", linkedType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, expected type, a long and an int, returning Object; constant checks the first
     * parameter is a Lookup.
     */
    private static MethodType linkedType0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as linkedConstant0, using slot 2; each linkedConstant method owns one slot, so
     * racing first calls share one result.
     */
    private static int linkedConstant1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -3518161105528447076L, -188948513), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant2() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -31501725583283498L, -1428623273), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant3() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 7359717829917622254L, 1356090211), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant4() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 1857388608189625015L, 2055490067), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant5() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -3777128106823176138L, 828772259), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves a String through linkedHandle1 instead of linkedHandle0; its result names the first
     * counter field bound in the static block.
     */
    private static String linkedConstant6() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.constant(linkedHandle1(), MethodHandles.lookup(), "", String.class, "", -850142441), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Second bootstrap, cached in slot 8; it takes a String argument where linkedHandle0 takes a
     * long.
     */
    private static MethodHandle linkedHandle1() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, MethodHandles.lookup().findStatic(BootstrapHost.class, "", linkedType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(8, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, expected type, a String and an int, returning String.
     */
    private static MethodType linkedType1() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedConstant7() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.constant(linkedHandle1(), MethodHandles.lookup(), "", String.class, "", 578726139), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedConstant8() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.constant(linkedHandle1(), MethodHandles.lookup(), "", String.class, "", -157093189), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedConstant9() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.constant(linkedHandle1(), MethodHandles.lookup(), "", String.class, "", -947525944), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int linkedConstant10() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 771776688762216027L, -321807731), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant11() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -7081986013145168406L, -1348395666), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant12() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 6656731912352498529L, 373244998), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant13() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -5317220036911858453L, 556388127), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant14() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -7912309464653597809L, 150518256), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant15() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -1372377541478566828L, 954444445), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant16() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 1505799068790095262L, 765871064), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant17() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 4756703589142320874L, 1326833652), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant18() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 2294236802424536569L, -287556755), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Supplies the message for the trailing-bytes error in fromSerialized.
     */
    private static String linkedConstant19() {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.constant(linkedHandle1(), MethodHandles.lookup(), "", String.class, "", 753666001), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int linkedConstant20() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 2466848032535476555L, 902277014), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant21() {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -4061060687064166927L, 599296260), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant22() {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 8950206961495299832L, 726783099), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant23() {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -7130364774171592073L, -1689178755), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant24() {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -3166291979810069287L, 76909872), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant25() {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -3638303663900919212L, -407203512), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant26() {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 4854755169401837473L, 1874676653), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant27() {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 8227240677750145123L, -538879529), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant28() {
        LinkageCell linked = LinkageCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(30, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -1119409158618562942L, 393122142), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(30, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The non-zero byte hasTag stores when maybeHas finds a matching state.
     */
    private static int linkedConstant29() {
        LinkageCell linked = LinkageCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(31, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, 2695562018793955884L, -2107603896), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(31, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * ORed into every freshly computed lightFlags value together with the collected flags.
     */
    private static int linkedConstant30() {
        LinkageCell linked = LinkageCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(32, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -1373073857604665055L, -1844013606), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(32, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedConstant31() {
        LinkageCell linked = LinkageCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(33, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -4880735005567446916L, 1406796099), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(33, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Shift width for y in getBlockIndex.
     */
    private static int linkedConstant32() {
        LinkageCell linked = LinkageCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(34, LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "", int.class, -2878815651784989293L, -1519046771), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(34, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Caches either a resolved value or the LinkageError met while resolving it, one cell per
     * numbered slot.
     */
    private static final class LinkageCell {
        /**
         * 35 slots, numbered 0 to 34 by the methods above; an atomic array lets threads read and
         * publish cells without locks.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
                new AtomicReferenceArray<>(35);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever cell was published first, and the slot is re-read so every
         * caller returns that same cell even when it lost the race.
         */
        static LinkageCell keep(int number, Object value, LinkageError error) {
            cells.compareAndSet(number, null, new LinkageCell(value, error));
            return cells.get(number);
        }

        /**
         * A cached failure is thrown again on every call, so a constant that failed once never
         * gets a second attempt.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap that must return a CallSite whose target type equals args[2]; any
         * non-Error failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable linkingError) {
                throw new BootstrapMethodError(linkingError);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap with fewer than two parameters or without a Lookup first is refused
                // before it runs.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the expected type, args[2], unboxes or
                // casts it, so a value of the wrong type fails here and is wrapped as a
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable linkingError) {
                throw new BootstrapMethodError(linkingError);
            }
        }

        /**
         * Maps a reflective exception to the nearest LinkageError, reusing a LinkageError cause as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            // Later checks overwrite the default IncompatibleClassChangeError, so each exception
            // type gets its matching error.
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // Keeps the original cause when there is one, otherwise the reflective exception
            // itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
