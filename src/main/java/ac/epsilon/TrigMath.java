package ac.epsilon;

import net.minecraft.util.Mth;

/** The steps of Minecraft's minor-horizontal-collision test for the local player. */
public final class TrigMath {
    /** Vanilla's lower bound on the squared lengths compared. */
    private static final float MIN_LENGTH_SQR = 1.0E-5F;
    /** Vanilla's largest angle (radians, 8 degrees) between input and motion that counts as minor. */
    private static final float MINOR_ANGLE = 0.13962634F;

    private TrigMath() {
    }

    public static double sin(float degrees) {
        return Mth.sin(degrees * Mth.DEG_TO_RAD);
    }

    public static double cos(float degrees) {
        return Mth.cos(degrees * Mth.DEG_TO_RAD);
    }

    /** The input's world X direction for a yaw given by its sine and cosine. */
    public static double inputX(double sin, double cos, float xxa, float zza) {
        return xxa * cos - zza * sin;
    }

    /** The input's world Z direction for a yaw given by its sine and cosine. */
    public static double inputZ(double sin, double cos, float xxa, float zza) {
        return zza * cos + xxa * sin;
    }

    /** Whether the input direction and the motion are both non-zero and less than the minor angle apart. */
    public static boolean isSmallAngle(double ix, double iz, double vx, double vz) {
        double inputLength = ix * ix + iz * iz;
        double motionLength = vx * vx + vz * vz;
        if (inputLength < MIN_LENGTH_SQR || motionLength < MIN_LENGTH_SQR) {
            return false;
        }
        double angle = Math.acos((ix * vx + iz * vz) / Math.sqrt(inputLength * motionLength));
        return angle < MINOR_ANGLE;
    }
}
