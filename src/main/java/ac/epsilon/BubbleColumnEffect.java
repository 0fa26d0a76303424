package ac.epsilon;

/** A bubble column the player was above or inside during a tick. */
public record BubbleColumnEffect(boolean above, boolean dragDown) {
}
