package ac.epsilon;

/** A honey block the player was inside during a tick. */
public record HoneyBlockEffect(boolean fallDistanceReset) {
}
