package ac.epsilon;

import java.util.List;

/** Saved ender dragon state: flight history, phase id and the parts' positions. */
public record DragonState(List<DragonSample> samples, int sampleIndex, int phaseId, List<DragonPartState> parts) implements EntityState {
}
