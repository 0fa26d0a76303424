package ac.epsilon;

/** Saved swing description: InteractionHand and SwingAnimationType names, durations. */
public record SwingSnapshot(String hand, String animationType, int animationDuration, int durationTicks) {
}
