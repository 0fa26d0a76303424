package ac.epsilon;

import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

/** A teleport's position, delta and rotation, with the flags of the components that are relative. */
public record TeleportTarget(double x, double y, double z, double deltaX, double deltaY, double deltaZ,
                             float yRot, float xRot, RelativeFlag relatives) {
}
