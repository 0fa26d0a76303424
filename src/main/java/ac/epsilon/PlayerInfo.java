package ac.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

/** One player-list entry. */
public record PlayerInfo(GameMode gameMode) {
}
