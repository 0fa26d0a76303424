package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The local player's minor-horizontal-collision steps (TrigMath). */
class PlayerRulesTest {
    private static final double EPS = 1e-6;

    /** Yaw 0 faces +Z and yaw 90 faces -X; positive strafe is to the left. */
    @Test
    void inputTurnsWithTheYaw() {
        double sin = TrigMath.sin(0f);
        double cos = TrigMath.cos(0f);
        assertEquals(0, TrigMath.inputX(sin, cos, 0f, 1f), EPS);
        assertEquals(1, TrigMath.inputZ(sin, cos, 0f, 1f), EPS);
        assertEquals(1, TrigMath.inputX(sin, cos, 1f, 0f), EPS);
        assertEquals(0, TrigMath.inputZ(sin, cos, 1f, 0f), EPS);

        sin = TrigMath.sin(90f);
        cos = TrigMath.cos(90f);
        assertEquals(-1, TrigMath.inputX(sin, cos, 0f, 1f), EPS);
        assertEquals(0, TrigMath.inputZ(sin, cos, 0f, 1f), EPS);
    }

    /** Minor only when input and motion both exist and point less than 8 degrees apart, whatever their lengths. */
    @Test
    void smallAngleNeedsBothVectorsAndANarrowAngle() {
        assertTrue(TrigMath.isSmallAngle(0, 1, 0, 0.2));
        assertTrue(TrigMath.isSmallAngle(0, 1, Math.sin(Math.toRadians(7)) * 3, Math.cos(Math.toRadians(7)) * 3));
        assertFalse(TrigMath.isSmallAngle(0, 1, Math.sin(Math.toRadians(9)), Math.cos(Math.toRadians(9))));
        assertFalse(TrigMath.isSmallAngle(0, 1, 1, 0));
        assertFalse(TrigMath.isSmallAngle(0, 1, 0, -1));
        assertFalse(TrigMath.isSmallAngle(0, 0, 0, 1));
        assertFalse(TrigMath.isSmallAngle(0, 1, 0, 0.001));
    }
}
