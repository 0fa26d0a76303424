/*
 * Captures the dimension, difficulty, hardcore flag, daylight, rain and seeded time from the
 * client's tick-rate state, together with a shape, so that a later call can tell whether any of
 * these inputs has changed since the snapshot was taken.
 */
package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.Shape;
import ac.epsilon.TickRateMath;

import net.minecraft.world.Difficulty;

/** Snapshot of the inputs that {@link #matches} compares against the current state. */
record CacheKeys(DimensionInfo dim, Difficulty difficulty, boolean hardcore, boolean daylight, boolean raining, long seededTime, Shape shape) {
    /**
     * The dimension is compared with equals and the shape by reference. The difficulty name is
     * resolved again on each call.
     */
    boolean matches(ClientContext ctx, DimensionInfo dim, Shape shape) {
        TickRateMath tr = ctx.tickRate;
        return this.dim.equals(dim)
                && this.difficulty == Difficulty.byName(tr.difficultyName)
                && this.hardcore == tr.hardcoreFlag
                && this.daylight == tr.rules().daylight()
                && this.raining == tr.rules().raining()
                && this.seededTime == tr.rules().seededTime()
                && this.shape == shape;
    }

    /**
     * Reads the same sources that matches checks, so a fresh key matches until one of those inputs
     * changes.
     */
    static CacheKeys of(ClientContext ctx, DimensionInfo dim, Shape shape) {
        TickRateMath tr = ctx.tickRate;
        return new CacheKeys(dim, Difficulty.byName(tr.difficultyName), tr.hardcoreFlag, tr.rules().daylight(), tr.rules().raining(), tr.rules().seededTime(), shape);
    }
}
