package ac.epsilon;

import java.util.List;

/** A stepped interpolation path: its steps, end pose, weight, speed and duration. */
public record SteppedPath(List<SteppedPathStep> steps, EntityPosition endPosition, float endYRot, float endXRot,
                          float weight, float speed, float duration) {

    /** A path without steps or end pose. */
    public static SteppedPath empty(float speed, float duration) {
        return new SteppedPath(List.of(), null, 0f, 0f, 0f, speed, duration);
    }

    public boolean hasEndPosition() {
        return endPosition != null;
    }
}
