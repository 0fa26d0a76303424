package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The interpolation rules remote players rest on: path operations, activity and angle tolerance. */
class InterpolationRulesTest {
    private static final EntityPosition A = new EntityPosition(0, 0, 0);
    private static final EntityPosition B = new EntityPosition(2, 0, 0);
    private static final EntityPosition C = new EntityPosition(6, 0, 0);

    @Test
    void activeWhileStepsRemainOrSegmentsAreLeft() {
        InterpolationState state = new InterpolationState();
        assertFalse(state.isActive());
        state.steps = 1;
        assertTrue(state.isActive());
        state.steps = 0;
        state.animation = AnimationPath.EMPTY;
        assertFalse(state.isActive());
        state.animation = AnimationPath.EMPTY.append(List.of(new AnimationSegment(B, 0f, 0f, 3)));
        assertTrue(state.isActive());
    }

    @Test
    void compactDropsPlayedSegmentsAndSamplingFollowsTheRest() {
        AnimationPath path = new AnimationPath(A, 0f, 0f,
                List.of(new AnimationSegment(B, 10f, 2f, 2), new AnimationSegment(C, 20f, 6f, 4)), 3f);
        AnimationPath compact = path.compact();
        assertEquals(new AnimationPath(B, 10f, 2f, List.of(new AnimationSegment(C, 20f, 6f, 4)), 1f), compact);
        assertEquals(new EntityPosition(3, 0, 0), compact.positionAt(null));
        assertEquals(12.5f, compact.yawAt(0f), 1e-4f);
        assertEquals(3f, compact.pitchAt(0f), 1e-4f);

        // Played past the end: nothing is left, and sampling falls back.
        AnimationPath done = path.advance(0f, InterpolationMode.WHOLE_TICK).advance(0f, InterpolationMode.WHOLE_TICK)
                .advance(0f, InterpolationMode.WHOLE_TICK).compact();
        assertEquals(List.of(), done.segments());
        assertEquals(C, done.start());
        assertSame(A, done.positionAt(A));
        assertEquals(7f, done.yawAt(7f));
        assertEquals(8f, done.pitchAt(8f));

        // A segment of no ticks is reached at once, not divided by zero.
        assertEquals(B, new AnimationPath(A, 0f, 0f, List.of(new AnimationSegment(B, 0f, 0f, 0)), 0f).positionAt(null));
    }

    @Test
    void anglesWrapAround() {
        AnimationPath turn = new AnimationPath(A, 170f, 0f, List.of(new AnimationSegment(B, -170f, 0f, 2)), 1f);
        assertEquals(180f, turn.yawAt(0f), 1e-4f);

        InterpolationSettings settings = new InterpolationSettings(3, 2f, InterpolationMode.WHOLE_TICK);
        assertTrue(settings.sameAngle(179f, -179.5f));
        assertTrue(settings.sameAngle(-180f, 180f));
        assertTrue(settings.sameAngle(10f, 12f));
        assertFalse(settings.sameAngle(10f, 13f));
    }

    @Test
    void editsKeepTheRestOfThePath() {
        AnimationPath path = new AnimationPath(A, 5f, 1f, List.of(new AnimationSegment(B, 10f, 2f, 2)), 1.5f);
        assertEquals(new AnimationPath(C, 0f, 0f, path.segments(), 0f), path.withStart(C, 0f, 0f));
        assertEquals(new AnimationPath(A, 5f, 1f, List.of(new AnimationSegment(B, 10f, 2f, 2),
                new AnimationSegment(C, 20f, 0f, 3)), 1.5f), path.append(List.of(new AnimationSegment(C, 20f, 0f, 3))));

        EntityPosition d = new EntityPosition(1, 2, 3);
        assertEquals(new AnimationPath(d, 5f, 1f, List.of(new AnimationSegment(new EntityPosition(3, 2, 3), 10f, 2f, 2)),
                1.5f), path.translate(d));
        assertNull(path.withStart(null, 0f, 0f).translate(d).start());

        // No turn returns the same path: the caller counts work by whether the segment list changed.
        assertSame(path, path.rotate(0f, 0f));
        assertEquals(new AnimationPath(A, 15f, -1f, List.of(new AnimationSegment(B, 20f, 0f, 2)), 1.5f),
                path.rotate(10f, -2f));
    }

    @Test
    void stepTakesTheFirstSegmentAsStartAndAdvanceFollowsTheMode() {
        AnimationPath unready = new AnimationPath(null, 0f, 0f,
                List.of(new AnimationSegment(B, 10f, 2f, 2), new AnimationSegment(C, 20f, 6f, 4)), 1f);
        assertEquals(new AnimationPath(B, 10f, 2f, List.of(new AnimationSegment(C, 20f, 6f, 4)), 0f), unready.step());
        AnimationPath ready = unready.step();
        assertSame(ready, ready.step());

        assertEquals(1f, ready.advance(0.25f, InterpolationMode.WHOLE_TICK).elapsed());
        assertEquals(0.25f, ready.advance(0.25f, InterpolationMode.PARTIAL_TICK).elapsed());
    }
}
