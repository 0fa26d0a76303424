package ac.epsilon;

import java.util.List;

/** Minecart lerp steps to add to a minecart's new movement behaviour. */
public record LerpSyncData(int sequenceId, List<LerpStepData> steps) implements ClientEvent {
}
