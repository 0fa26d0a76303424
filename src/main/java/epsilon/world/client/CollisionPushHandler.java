/*
 * Decides whether a tracked remote entity affects this client's simulated movement during one
 * collision step, and applies the outcome. pushEntity first tests the entity's box against the
 * player's box, or against the vehicle box while riding. It then filters by team collision rules,
 * game mode, health, exemptions and physics state. Passing entities are recorded into the player's
 * collision-box list when one is present, and overlapping ones either flag a vehicle collision or
 * add a horizontal push away from the entity. Every numeric and string setting is fetched lazily
 * through a method handle into Bootstrap and cached once per slot in a shared atomic array, so
 * later calls return the same value or rethrow the same linkage error.
 */
package epsilon.world.client;

import ac.epsilon.ClientContext;
import ac.epsilon.BoundingBoxData;
import ac.epsilon.Entity2;
import ac.epsilon.PlayerEntry;
import ac.epsilon.EntityExtraState;
import ac.epsilon.ExemptionList;
import ac.epsilon.Bootstrap;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Pushes this client away from nearby remote entities that overlap it.
 */
final class CollisionPushHandler {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private CollisionPushHandler() {
    }

    /**
     * Runs every check in a fixed order, so callers only supply the state and read the effects on
     * player.entity: the collision-box list, the vehicle flag or the push. Nothing is returned.
     */
    static void pushEntity(ClientContext player, EntityExtraState entity, CollisionWorld chunks) {
        Entity2 playerEntity = player.entity;
        // The player box is rebuilt from the current dimensions at the entity's present x, y, z,
        // so it reflects this tick's position and not a cached box.
        AABB playerBox = ClientPlayer.dimensionsOf(playerEntity).makeBoundingBox(playerEntity.x, playerEntity.y, playerEntity.z);
        // The remote box comes from the entity's tracked position, which can differ from where the
        // server last placed it.
        AABB entityBox = CollisionWorld.boundingBoxAt(entity, PositionSyncHandler.toVec3(entity.position));

        boolean touchingEntity = entityBox.intersects(playerBox);
        boolean riding = playerEntity.isRiding();
        boolean touchingMount = false;
        // The vehicle box is only tested when the player's own box misses, so touchingMount is
        // true only for a mount-only overlap.
        if (!touchingEntity) {
            // control-flow guards tied to the linked constants
            if (constantInt0() == 0) {
                while (constantInt1() != 0) {
                }
            }
            if (riding) {
                if (constantInt2() == 0) {
                    while (constantInt2() != 0) {
                    }
                }
                // vehicleBox is read only while riding; outside that branch touchingMount stays
                // false.
                BoundingBoxData mountBox = playerEntity.vehicleBox();
                touchingMount = entityBox.intersects(mountBox.minX(), mountBox.minY(), mountBox.minZ(),
                        mountBox.maxX(), mountBox.maxY(), mountBox.maxZ());
            }
        }

        boolean overlapsBounds = touchingEntity || touchingMount;
        // A non-null collisionBoxes list means boxes are being gathered for this step. The entity
        // then passes the filters below even without any overlap, and only its box is recorded.
        boolean collecting = playerEntity.collisionBoxes != null;
        // Neither overlapping nor collecting leaves nothing to do, so the team and exemption
        // lookups are skipped.
        if (!overlapsBounds && !collecting) return;

        // The entity's team is keyed by its identity, while the player's team below is keyed by
        // name; either lookup may give no team.
        String entityTeam = player.world.memberships.keyOf(entity.identity);
        PlayerEntry entityTeamEntry = player.world.teams.get(entityTeam);
        // With no team entry for that key, a default rule string stands in, so the equality checks
        // below never see null.
        String entityCollisionRule = entityTeamEntry == null ? constantString3() : entityTeamEntry.collisionRule();
        if (entityCollisionRule.equals(constantString4())) return;
        // Spectators and an inactive world take no collisions at all.
        if (player.world.getGameMode(player.data.uuid) == GameMode.SPECTATOR || player.world.isInactive()) return;
        if (constantInt5() == 0) {
            while (constantInt5() != 0) {
            }
        }
        // Written as a negated greater-than, so a NaN health also returns here, along with any
        // health at or below the threshold.
        if (!(player.data.health > constantFloat6())) return;

        String playerTeam = player.world.memberships.keyOf(player.data.name);
        PlayerEntry playerTeamEntry = player.world.teams.get(playerTeam);
        String playerCollisionRule = playerTeamEntry == null ? constantString7() : playerTeamEntry.collisionRule();
        if (playerCollisionRule.equals(constantString4())) return;

        // A null entity team is never the same team, even when the player also has none. Both of
        // the rule pairs below then treat the pair as different teams.
        boolean sameTeam = entityTeam != null && entityTeam.equals(playerTeam);
        // This pair of rules skips entities on the player's own team.
        if ((entityCollisionRule.equals(constantString8()) || playerCollisionRule.equals(constantString9())) && sameTeam) {
            return;
        }
        // This pair of rules skips entities on other teams.
        if ((entityCollisionRule.equals(constantString10()) || playerCollisionRule.equals(constantString11())) && !sameTeam) {
            return;
        }

        ExemptionList exemptionList = player.world.exemptions;
        // The pair exemption is checked at the player's current time, which allows time-limited
        // exemptions. An exempt player or a passive entity also ends the step before any box is
        // recorded.
        if (exemptionList.isPairExempt(player.data.entityId, entity.entityId, player.time)
                || exemptionList.isExempt(player.data.entityId) || entity.passive) {
            while (constantInt0() != 0) {
            }
            return;
        }

        // A no-physics player ends here on either branch, before box collection, so it never
        // records boxes or receives pushes.
        if (playerEntity.noPhysics) {
            if (constantInt5() != 0) {
                return;
            }
            while (constantInt0() != 0) {
            }
            return;
        }

        if (collecting) {
            // The box is copied into a new BoundingBoxData rather than kept as the AABB, so later
            // changes to entityBox do not reach the list.
            playerEntity.collisionBoxes.add(new BoundingBoxData(entityBox.minX, entityBox.minY, entityBox.minZ,
                    entityBox.maxX, entityBox.maxY, entityBox.maxZ));
        }

        // A non-overlapping entity only reaches this point while collecting, and its box has just
        // been recorded.
        if (!overlapsBounds) {
            return;
        }
        // When riding, the overlap is reported to the vehicle and no push is applied to the
        // player, whether the hit was on the player box or the mount box.
        if (riding) {
            playerEntity.markVehicleCollision();
            return;
        }

        if (!touchingEntity) return;
        // Unless forcePush is set, a climbable block at the player's feet cancels the push.
        if (!playerEntity.forcePush && CollisionWorld.isClimbable(chunks, BlockPos.containing(playerEntity.x, playerEntity.y, playerEntity.z), false)) {
            if (constantInt1() == 0) {
                while (constantInt5() != 0) {
                }
            }
            return;
        }

        // Both deltas point from the player toward the entity, so the push at the end is negated
        // to move the player away.
        double dx = entity.position.x() - playerEntity.x;
        double dz = entity.position.z() - playerEntity.z;
        // absMax gives the larger absolute component and not the Euclidean length. For dx 0.5 and
        // dz -0.2 it is 0.5.
        double distance = Mth.absMax(dx, dz);
        // Entities at nearly the same horizontal spot are skipped, which also keeps the division
        // below away from zero.
        if (distance < constantDouble12()) {
            return;
        }

        // Dividing by the square root of the larger component does not make a unit vector.
        // Continuing the example, sqrt(0.5) is about 0.7071, so dx becomes about 0.7071 and dz
        // about -0.2828.
        distance = Math.sqrt(distance);
        dx /= distance;
        dz /= distance;
        // The strength shrinks as separation grows and is capped at the next constant, so very
        // close entities cannot give an unbounded push.
        double inverse = constantDouble13() / distance;
        if (inverse > constantDouble14()) {
            inverse = constantDouble14();
            if (constantInt5() == 0) {
                while (constantInt1() != 0) {
                }
            }
        } else {
            while (constantInt1() != 0) {
            }
        }
        dx *= inverse;
        dz *= inverse;
        // X and Z are scaled by separate settings, so the two axes can differ.
        dx *= constantDouble15();
        dz *= constantDouble16();
        // A non-finite component, for example from a non-finite tracked position, drops the whole
        // push instead of writing NaN or infinity into the velocity.
        if (Double.isFinite(dx) && Double.isFinite(dz)) {
            playerEntity.push(-dx, -dz);
        }
    }

    /**
     * Resolves its setting at most once into cell 0 through the number bootstrap. A LinkageError
     * is cached in the cell too, so every later call rethrows it without retrying.
     */
    private static int constantInt0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are the lookup, an empty name, the requested type and then a long
                // and an int passed to the bootstrap as given. constant checks the result against
                // int.class.
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -884425776342310864L, -147828653), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The value is kept boxed in the cell, and this cast unboxes it.
        return (int) linked.get();
    }

    /**
     * Finds the static bootstrap method on Bootstrap once and caches the handle in cell 1, which
     * every number setting shares.
     */
    private static MethodHandle numberBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Bootstrap.class, "", numberBootstrapType());
                linked = ConstantLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException problem) {
                // Reflective failures are turned into LinkageErrors by failure, so the cell holds
                // an error that get can throw unchecked.
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(problem));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the type (Lookup, String, Class, long, int) returning Object, which the number
     * bootstrap must match exactly for findStatic to succeed.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantInt1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1212548614918268960L, 1463522214), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1453577168101054539L, 1986730986), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Same lazy pattern as the number settings, but through the string bootstrap, with a String as
     * the fourth argument. The result lands in cell 4.
     */
    private static String constantString3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 2056827796), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Shared by every string setting; the handle or its linkage error is cached in cell 5.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Bootstrap.class, "", stringBootstrapType());
                linked = ConstantLinkage.keep(5, handle, null);
            } catch (ReflectiveOperationException problem) {
                linked = ConstantLinkage.keep(5, null, ConstantLinkage.failure(problem));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The same shape as the number bootstrap type, but with a String in the fourth position and a
     * String return type.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = String.class;
        parameters[4] = int.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String constantString4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -104023570), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int constantInt5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 1078895396229517669L, 829689866), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float constantFloat6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -9147517893368841137L, -471761349), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Supplies the default rule used when the player has no team entry, kept separate from the
     * entity's default in cell 4.
     */
    private static String constantString7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1159157455), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 559067312), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1775396550), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString10() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 1541848037), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString11() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(13, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1570688050), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * The minimum separation checked in pushEntity before the division.
     */
    private static double constantDouble12() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(14, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 2099822915562672103L, 632184721), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble13() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(15, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -4693453706152980212L, 1705184560), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble14() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(16, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -2363632176075265213L, 1764182751), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble15() {
        ConstantLinkage linked = ConstantLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(17, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -6820975969289296983L, 971449212), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble16() {
        ConstantLinkage linked = ConstantLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(18, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 3725587973854340017L, -858231400), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static final class ConstantLinkage {
        /**
         * 19 slots, one per setting or bootstrap handle, indexed by the number each accessor
         * hard-codes. A null slot means not yet resolved.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray(19);
        /**
         * Holds the resolved value boxed, or null when error is set.
         */
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread store a cell. Every racer then reads back that
         * winner, so all callers agree on one value or one error even if several resolved at once.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on each call, so a failed setting fails the same way every
         * time instead of returning null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals values[2]. Other
         * Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... values) {
            try {
                Object callSite = bootstrap.invokeWithArguments(values);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... values) {
            try {
                // Rejects a handle with fewer than two parameters, or one that does not take a
                // Lookup first, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle for the requested class
                // converts or unboxes it to that type. A mismatch throws here and comes out as a
                // BootstrapMethodError.
                return MethodHandles.identity((Class)values[2]).invoke(bootstrap.invokeWithArguments(values));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A ReflectiveOperationException that already wraps a LinkageError is unwrapped and
            // returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // IncompatibleClassChangeError is the default. Access, missing-method and
            // missing-field failures each get their matching LinkageError subclass.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The chained cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The unchecked generic cast lets any Throwable, checked ones included, be thrown without
         * a throws clause. The method always throws and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
