package ac.epsilon;

/** A saved interpolation handler state; a null path means the linear handler. */
public record InterpolationSnapshot(int sequence, int index, EntityPosition currentPosition, Range2 currentRotation,
                                    EntityPosition startPosition, Range2 startRotation, SteppedPath path) {

    /** A linear handler's state. */
    public InterpolationSnapshot(int sequence, int index, EntityPosition currentPosition, Range2 currentRotation,
                                 EntityPosition startPosition, Range2 startRotation) {
        this(sequence, index, currentPosition, currentRotation, startPosition, startRotation, null);
    }
}
