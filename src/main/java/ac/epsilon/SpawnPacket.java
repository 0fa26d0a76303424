package ac.epsilon;

import java.util.UUID;

/** The spawn data of one entity, as the client received it. */
public record SpawnPacket(String type, int entityId, UUID uuid, EntityPosition position, float pitch, float yaw,
        int data, EntityPosition velocity, double headYaw) {
}
