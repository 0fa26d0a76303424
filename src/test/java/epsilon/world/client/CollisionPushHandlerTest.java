package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.DimensionData;
import ac.epsilon.Entity2;
import ac.epsilon.EntityExtraState;
import ac.epsilon.EntityPosition;
import ac.epsilon.EntityTracker;
import ac.epsilon.EntityTracker2;
import ac.epsilon.HiddenConstants;
import ac.epsilon.PlayerData;
import ac.epsilon.PlayerInfo;
import ac.epsilon.TeamListener;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class CollisionPushHandlerTest {
    /**
     * A remote player standing where the local one stands: both boxes are built from pose and
     * scale, then the push stops at its first hidden constant (a branch guard, or the team rule of
     * a remote without a team once the boxes overlap).
     */
    @Test
    void pushStopsAtThePushRules() {
        ClientContext context = new ClientContext();
        context.entity = new Entity2();
        context.entity.pose = EntityPose.STANDING;
        context.entity.scale = 1f;
        context.entity.setPos(10.5, 64, 10.5);
        context.data = new PlayerData();
        context.data.name = "local";
        context.data.health = 20f;
        context.world = new SeenWorld();
        context.world.memberships = new TeamListener(new HashMap<>());

        EntityExtraState remote = new EntityExtraState();
        remote.identity = "remote";
        remote.poseName = "STANDING";
        remote.scale = 1f;
        remote.position = new EntityPosition(10.7, 64, 10.5);

        // The session level is read only after the rules; its construction stops first (see
        // ClientPlayerTest).
        HiddenConstants.assertStopsAt(CollisionPushHandler.class,
                () -> CollisionPushHandler.pushEntity(context, remote, null));
    }

    /** A tracker whose server-side members are never reached before the push stops. */
    private static final class SeenWorld extends EntityTracker {
        @Override
        public EntityTracker2 createTracker(int entityId, UUID uuid, Predicate<String> typeFilter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setSection(int entityId, long sectionKey) {
        }

        @Override
        public Object get(int entityId) {
            return null;
        }

        @Override
        public Object lookup(int entityId) {
            return null;
        }

        @Override
        public DimensionData dimension() {
            return null;
        }

        @Override
        public Map<UUID, PlayerInfo> playerInfos() {
            return Map.of();
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public boolean isInactive() {
            return false;
        }

        @Override
        public void updatePosition(double x, double y, double z) {
        }
    }
}
