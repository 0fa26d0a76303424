package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ClientContext;
import ac.epsilon.EquipmentSnapshot;
import ac.epsilon.PlayerItemHandler;
import ac.epsilon.AttributeType;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Caches attack cooldown tick counts derived from the current item's attack strength delay.
 *
 * <p>
 * The cache is keyed by the raw bits of the attack speed attribute value; a negative
 * {@code ticks} value means nothing has been computed yet.
 */
final class AttackTicks {
    /**
     * Shared by every call that finds no ticks, so callers must not write into a returned tick
     * set.
     */
    private static final int[] EMPTY = new int[0];

    private long lastSpeedBits;
    private float attackDelay;

    /**
     * The ticks >= 0 checks treat any negative value as not computed yet, so this initial value
     * decides whether the first read recomputes.
     */
    private int ticks = constant0();
    private int floorTicks = constant1();

    /**
     * Brings the cache up to date with the current attack speed before the cached value is read.
     */
    int getAttackTicks(ChunkManager chunks) {
        refresh(chunks);
        return ticks;
    }

    int getFloorTicks(ChunkManager chunks) {
        refresh(chunks);
        return floorTicks;
    }

    /**
     * Refreshes first, so the set is built from the current item delay and floor. Returns a new
     * sorted array each call, or the shared EMPTY array when nothing qualifies.
     */
    int[] getTickSet(ChunkManager chunks, boolean dropPrediction) {
        refresh(chunks);
        return computeTickSet(chunks.context.itemHandler, dropPrediction);
    }

    /**
     * Recomputes the attack ticks, the floor ticks and attackDelay only when ticks is negative or
     * the attack speed bits differ from lastSpeedBits. Nothing else that feeds the item delay clears
     * the cache.
     */
    private void refresh(ChunkManager chunks) {
        // Raw bits are compared rather than the double value, so +0.0 and -0.0, or two NaNs with
        // different payloads, count as different keys and force a rebuild.
        long speedBits = Double.doubleToRawLongBits(chunks.context.entity.attributes().getValue(AttributeType.ATTACK_SPEED));
        current: {
            rebuild: {
                if (ticks >= 0) {
                    if (constant2() == 0) {
                        while (true) {
                            if (constant3() == 0) {
                                break;
                            }
                        }
                    }
                    if (speedBits == lastSpeedBits) {
                        break current;
                    }
                    if (constant4() != 0) {
                        break rebuild;
                    }
                }
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            // Kept in a field because computeFloorTicks and the per-slot tick set both read this
            // delay, including the cached paths that do not refresh.
            attackDelay = chunks.getLocalPlayer().getCurrentItemAttackStrengthDelay();
            float delay = attackDelay;
            int attackTicks;
            // A NaN or infinite delay cannot be divided into ticks, so it maps to 0 ticks.
            if (!Float.isFinite(delay)) {
                if (constant3() == 0) {
                    while (true) {
                        if (constant3() == 0) {
                            break;
                        }
                    }
                }
                attackTicks = 0;
            } else {
                double ceil = Math.ceil(delay);
                // Delays whose ceiling reaches this bound skip the search and take the fixed
                // value.
                if (ceil >= constant6()) {
                    attackTicks = constant7();
                } else {
                    int tick;
                    // Searches upward from ceil(delay) until tick / delay reaches the first
                    // threshold.
                    for (tick = (int) ceil; tick / delay < constant8(); tick++) {}
                    // Then steps back while the previous tick still meets the second threshold, so
                    // the result is the lowest tick that passes. It never goes below 0.
                    for (; tick > 0 && (tick - 1) / delay >= constant9(); tick--) {}
                    attackTicks = tick;
                }
            }
            ticks = attackTicks;
            floorTicks = computeFloorTicks(attackDelay);
            // Stored only after both tick values are written, so a matching key always comes with
            // values computed for it.
            lastSpeedBits = speedBits;
            if (constant5() != 0) {
                return;
            }
        }
        while (true) {
            if (constant4() == 0) {
                break;
            }
        }
    }

    /**
     * Reads the cache without refreshing it. The cached ticks come back only when they exist and
     * were computed for the attack speed in ctx. Otherwise a fixed fallback is returned.
     */
    int getCachedAttackTicks(ClientContext ctx) {
        boolean fresh;
        checked: {
            compared: {
                if (ticks >= 0) {
                    if (constant5() == 0) {
                        while (true) {
                            if (constant5() == 0) {
                                break;
                            }
                        }
                    }
                    // Reads attack speed from ctx.entity, not from the chunk manager's player, so
                    // it only matches when both report the same bits.
                    if (Double.doubleToRawLongBits(ctx.entity.attributes().getValue(AttributeType.ATTACK_SPEED)) == lastSpeedBits) {
                        fresh = true;
                        break compared;
                    }
                }
                fresh = false;
                if (constant2() != 0) {
                    break checked;
                }
            }
            while (true) {
                if (constant3() == 0) {
                    break;
                }
            }
        }
        int result;
        if (fresh) {
            if (constant2() == 0) {
                while (true) {
                    if (constant4() == 0) {
                        break;
                    }
                }
            }
            result = ticks;
        } else {
            result = constant10();
            if (constant4() != 0) {
                return result;
            }
        }
        while (true) {
            if (constant5() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Same cache check as getCachedAttackTicks, but for floorTicks, with its own fallback value.
     */
    int getCachedFloorTicks(ClientContext ctx) {
        boolean fresh;
        checked: {
            compared: {
                if (ticks >= 0) {
                    if (constant3() == 0) {
                        while (true) {
                            if (constant4() == 0) {
                                break;
                            }
                        }
                    }
                    if (Double.doubleToRawLongBits(ctx.entity.attributes().getValue(AttributeType.ATTACK_SPEED)) == lastSpeedBits) {
                        fresh = true;
                        break compared;
                    }
                }
                fresh = false;
                if (constant2() != 0) {
                    break checked;
                }
            }
            while (true) {
                if (constant4() == 0) {
                    break;
                }
            }
        }
        int result;
        if (fresh) {
            if (constant3() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            result = floorTicks;
        } else {
            result = constant11();
            if (constant3() != 0) {
                return result;
            }
        }
        while (true) {
            if (constant2() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns null rather than an empty array when the cache is missing or stale, so callers must
     * tell "not known" apart from "no ticks".
     */
    int[] getCachedTickSet(ClientContext ctx, boolean dropPrediction) {
        boolean fresh;
        checked: {
            compared: {
                if (ticks >= 0) {
                    if (constant4() == 0) {
                        while (true) {
                            if (constant3() == 0) {
                                break;
                            }
                        }
                    }
                    if (Double.doubleToRawLongBits(ctx.entity.attributes().getValue(AttributeType.ATTACK_SPEED)) == lastSpeedBits) {
                        if (constant5() == 0) {
                            while (true) {
                                if (constant2() == 0) {
                                    break;
                                }
                            }
                        }
                        fresh = true;
                        break compared;
                    }
                }
                fresh = false;
                if (constant4() != 0) {
                    break checked;
                }
            }
            while (true) {
                if (constant2() == 0) {
                    break;
                }
            }
        }
        int[] result;
        if (fresh) {
            if (constant5() == 0) {
                while (true) {
                    if (constant2() == 0) {
                        break;
                    }
                }
            }
            // Uses the stored attackDelay and floorTicks without refreshing them. The key check
            // above is what makes them current.
            result = computeTickSet(ctx.itemHandler, dropPrediction);
        } else {
            result = null;
            if (constant4() != 0) {
                return result;
            }
        }
        while (true) {
            if (constant3() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Builds a sorted set of distinct tick counts. It may be seeded with the floor ticks, then
     * gets one entry per equipment slot that has a minimum attack charge.
     */
    private int[] computeTickSet(PlayerItemHandler handler, boolean dropPrediction) {
        // addUnique does not check bounds, so this capacity must hold the floor entry plus one
        // entry per scanned slot.
        int[] tickSet = new int[constant12()];
        int uniqueCount;
        collected: {
            seeded: {
                if (dropPrediction) {
                    if (constant3() == 0) {
                        while (true) {
                            if (constant4() == 0) {
                                break;
                            }
                        }
                    }
                    // The floor seeds the set only when positive and not equal to constant13, the
                    // value computeFloorTicks returns when no tick can be found.
                    int floor = floorTicks;
                    skipped: {
                        if (floor > 0) {
                            if (constant2() == 0) {
                                while (true) {
                                    if (constant2() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (floor != constant13()) {
                                uniqueCount = addUnique(tickSet, 0, floor);
                                break seeded;
                            }
                            if (constant3() != 0) {
                                break skipped;
                            }
                        }
                        while (true) {
                            if (constant3() == 0) {
                                break;
                            }
                        }
                    }
                    uniqueCount = 0;
                } else {
                    uniqueCount = 0;
                    if (constant4() != 0) {
                        break collected;
                    }
                }
            }
            while (true) {
                if (constant4() == 0) {
                    break;
                }
            }
        }

        // Slots without the minimum attack charge component add nothing.
        for (int i = 0; i < constant14(); i++) {
            EquipmentSnapshot slot = handler.getSlot(i);
            if (!slot.hasComponent(ComponentTypes.MINIMUM_ATTACK_CHARGE)) {
                continue;
            }
            int slotTicks = computeTicksFor(attackDelay, slot.minimumAttackCharge());
            // Zero means the charge was not above the minimum, and constant13 is the search bound,
            // so neither is a real tick count.
            if (slotTicks > 0 && slotTicks != constant13()) {
                uniqueCount = addUnique(tickSet, uniqueCount, slotTicks);
            }
        }

        if (uniqueCount == 0) {
            if (constant2() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            return EMPTY;
        }
        // Copies only the filled prefix and sorts it ascending. Insertion order from the slot scan
        // is not kept.
        int[] trimmed = Arrays.copyOf(tickSet, uniqueCount);
        Arrays.sort(trimmed);
        return trimmed;
    }

    /**
     * Appends value at index size unless one of the first size entries already equals it, and
     * returns the new size. A duplicate leaves the array untouched. The caller must leave room at
     * out[size].
     */
    private static int addUnique(int[] out, int size, int value) {
        for (int k = 0; k < size; k++) {
            if (out[k] == value) {
                return size;
            }
        }
        out[size] = value;
        return size + 1;
    }

    /**
     * Finds the lowest tick at which the clamped ratio (tick + offset) / attackDelay goes past the
     * floor threshold. The starting point comes from ceil of a scaled and shifted delay.
     */
    private static int computeFloorTicks(float attackDelay) {
        // NaN or infinite delays get a fixed result instead of entering the loops.
        if (!Float.isFinite(attackDelay)) return constant15();
        double estimate = Math.ceil(constant16() * attackDelay - constant17());
        // When the first estimate is already at the bound, it returns the same value that
        // computeTickSet filters out.
        if (estimate >= constant6()) {
            if (constant2() == 0) {
                while (true) {
                    if (constant2() == 0) {
                        return constant13();
                    }
                }
            }
            return constant13();
        }
        // The estimate is raised to at least the lower bound before searching.
        int earliestStartTick = (int) Math.max(constant18(), estimate);
        // Advances until the clamped ratio is strictly greater than the threshold. Math.min caps
        // the ratio, so the test depends on the cap staying above the threshold.
        while (!(Math.min((earliestStartTick + constant19()) / attackDelay, constant20()) > constant21())) {
            earliestStartTick++;
        }
        // Walks back while the previous tick still passes its own clamped test, stopping at 0.
        while (earliestStartTick > 0 && Math.min((earliestStartTick - 1 + constant22()) / attackDelay, constant23()) > constant24()) {
            earliestStartTick--;
        }
        return earliestStartTick;
    }

    /**
     * Returns the lowest tick count whose tick / attackDelay reaches minimumAttackCharge. For
     * example, with charge 0.5 and delay 10, ceil(5.0) = 5. Then 5/10 is not below 0.5 and 4/10
     * is, so 5 comes back, unless the bounds below clamp it.
     */
    private static int computeTicksFor(float attackDelay, float minimumAttackCharge) {
        // The negated > test also sends a NaN charge to 0.
        if (!(minimumAttackCharge > constant25())) {
            if (constant3() == 0) {
                while (true) {
                    if (constant4() == 0) {
                        return 0;
                    }
                }
            }
            return 0;
        }
        if (!Float.isFinite(attackDelay)) {
            if (constant3() == 0) {
                while (true) {
                    if (constant4() == 0) {
                        return constant7();
                    }
                }
            }
            return constant7();
        }

        // Done in double so the float product is not rounded before the ceiling.
        double estimate = Math.ceil((double) minimumAttackCharge * attackDelay);
        if (estimate >= constant26()) {
            if (constant5() == 0) {
                while (true) {
                    if (constant4() == 0) {
                        return constant7();
                    }
                }
            }
            return constant7();
        }

        int startTick = (int) Math.max(constant27(), estimate);

        // Stops at constant13 even if the charge is never reached, which is why callers drop that
        // value.
        while (startTick < constant13() && startTick / attackDelay < minimumAttackCharge) {
            startTick++;
        }

        // Steps back while the previous tick already reaches the charge, so an estimate that
        // overshoots still ends at the lowest passing tick.
        while (startTick > 0 && !((startTick - 1) / attackDelay < minimumAttackCharge)) {
            startTick--;
        }

        return startTick;
    }

    /**
     * Each constantN loader resolves its value once through the bootstrap handle and caches it in
     * its own cell. Cell 1 belongs to bootstrap(), so constantN for N of 1 or more uses cell N +
     * 1.
     */
    private static int constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -4511904252592315338L,
                        865270078), null);
            } catch (LinkageError error) {
                // A failed resolution is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the static BootstrapHost method with the signature from bootstrapType and caches
     * the handle in cell 1.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so the cell
                // only ever holds a LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested type, long, int, matching the argument order every constantN loader
     * passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -4208899880526516442L,
                        -792755501), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 3043529167436300797L,
                        -1637809266), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -3844450973988180594L,
                        1490958407), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -7288858803391327200L,
                        -964805127), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 4538748292721189755L,
                        624240635), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double constant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -5233845159146009689L,
                        -218202252), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int constant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -2561948166908767535L,
                        478031251), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float constant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", float.class, -572984107236243196L,
                        1520090789), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", float.class, -656765274092182894L,
                        -480334663), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int constant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -4770516254433402870L,
                        588757463), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -7507385728112241026L,
                        -2096256666), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -6381124925319003276L,
                        2052368635), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 945139561217718509L,
                        -1927156979), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -2514586118905178679L,
                        622565494), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 5860266813605198016L,
                        -2009544504), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double constant16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -6796726819684133949L,
                        -1146531637), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constant17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, 7941666778465709940L,
                        -1924411194), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constant18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -4436057045094661152L,
                        1846274807), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float constant19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", float.class, 2034245440933438299L,
                        1241307920), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant20() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", float.class, 7526108848383604115L,
                        -633469815), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", float.class, -694193409887893961L,
                        1814245056), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", float.class, -2922431292952210594L,
                        1717834842), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", float.class, -86967080380301199L,
                        265218684), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", float.class, 3806856845090875133L,
                        2025248254), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constant25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", float.class, -2912734553352790361L,
                        1002390393), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double constant26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 3415810322880897349L,
                        1159195783), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constant27() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -4657879882632671671L,
                        1262866747), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Lazily resolved bootstrap results, one cell per constant; a failed resolution is kept and rethrown.
     */
    private static final class Linkage {
        /**
         * Holds 29 cells, one for each index from 0 to 28 used by the loaders above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result for a cell is kept. A thread that loses the race gets the
            // winner's result, value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every read, so a cell that failed keeps failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], or the
         * call fails.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters with a Lookup first, matching the
                // bootstrap argument layout.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the requested class converts the bootstrap's Object
                // result to that type. For the primitive types used here it unboxes, and a wrong
                // type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the matching
         * error, and IncompatibleClassChangeError is the fallback.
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
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any throwable leave without a throws clause. The declared return
         * value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
