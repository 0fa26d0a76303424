package ac.epsilon;

/** An entity's running interpolation: the target pose, the anchor pose and either a step count or an animation path. */
public final class InterpolationState {
    public AnimationPath animation;
    public int steps;
    public EntityPosition targetPosition;
    public float targetYaw;
    public float targetPitch;
    public EntityPosition anchorPosition;
    public float anchorYaw;
    public float anchorPitch;

    /** Whether steps remain, or the animation path still has segments. */
    public boolean isActive() {
        return steps > 0 || (animation != null && !animation.segments().isEmpty());
    }
}
