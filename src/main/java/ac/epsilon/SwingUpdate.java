package ac.epsilon;

/** An arm swing of one hand (an InteractionHand name), with its animation name and duration. */
public record SwingUpdate(int sequenceId, String hand, String animationName, int duration) implements ClientEvent {
}
