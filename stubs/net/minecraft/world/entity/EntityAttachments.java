// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachments: only the members this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> attachments;

    EntityAttachments(Map<EntityAttachment, List<Vec3>> attachments) {
        this.attachments = attachments;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<EntityAttachment, List<Vec3>> attachments = new EnumMap<>(EntityAttachment.class);

        public Builder attach(EntityAttachment attachment, Vec3 point) {
            attachments.computeIfAbsent(attachment, a -> new ArrayList<>()).add(point);
            return this;
        }

        public EntityAttachments build(float width, float height) {
            return new EntityAttachments(attachments);
        }
    }
}
