package ac.epsilon;

import java.util.List;
import java.util.Map;

/** Stored entity dimensions; attachments are keyed by EntityAttachment name. */
public record Pose2(float width, float height, float eyeHeight, boolean fixed,
        Map<String, List<EntityPosition>> attachments) {
}
