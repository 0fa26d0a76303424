package ac.epsilon;

import net.minecraft.util.Mth;

/** A client's interpolation settings: step count, angle tolerance in degrees and mode. */
public record InterpolationSettings(int steps, float angleTolerance, InterpolationMode mode) {

    /** Returns the settings of the given client. */
    public static InterpolationSettings of(RegistryContext level) {
        return level.interpolationSettings();
    }

    /** Whether two angles differ by at most the angle tolerance, across the wrap-around. */
    public boolean sameAngle(float a, float b) {
        return Math.abs(Mth.wrapDegrees(a - b)) <= angleTolerance;
    }
}
