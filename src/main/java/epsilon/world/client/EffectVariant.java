/*
 * Defines the sealed family of client-side variants for tracked entities and the static dispatch
 * that picks one. fromPacket sorts a spawn packet's type string into an entity kind. create wraps
 * a kind in its variant and hands it the shared ChunkManager, and boundingBox gives a kind's box
 * without building a variant. applySpawn rebuilds the variant's client entity from spawn data. The
 * one string compared in fromPacket is resolved lazily and cached with the same cell scheme as the
 * other lazily loaded constants.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.ColorKind;
import ac.epsilon.EntityKind;
import ac.epsilon.InteractionSnapshot;
import ac.epsilon.LinkedEntry;
import ac.epsilon.ModelEntry;
import ac.epsilon.SpawnPacket;
import ac.epsilon.ClientEvent;
import ac.epsilon.TrackedKind;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/// Client-side representation of a tracked entity.
sealed interface EffectVariant permits ClientWindCharge, SyncedInteraction, BlockVariant, ItemVariant, ModelVariant {
    /// The client entity this variant represents.
    Entity getEntity();

    /**
     * Each permitted variant supplies its own handling of an incoming client event.
     */
    void applyUpdate(ClientEvent event);

    void clientTick();

    /// Recreates the client entity from the spawn data.
    default void applySpawn(SpawnPacket packet) {
        var position = packet.position();
        // The entity type comes from the existing entity, not from the packet, so recreation keeps
        // the type. Velocity is converted with PlayerEntity.toVec3.
        getEntity().recreateFromPacket(new ClientboundAddEntityPacket(packet.entityId(), packet.uuid(), position.x(), position.y(), position.z(), packet.pitch(), packet.yaw(), getEntity().getType(), packet.data(), PlayerEntity.toVec3(packet.velocity()), packet.headYaw()));
    }

    /// Picks the entity kind that matches the packet's type string.
    static EntityKind fromPacket(SpawnPacket packet) {
        // Guards are tried in order and the first match wins. An exact match with the constant
        // gives an interaction, then ColorKind and then TrackedKind are checked, and any other
        // string falls back to ModelEntry, so no type string fails here. A string accepted by both
        // matchers becomes a ColorKind.
        return switch (packet.type()) {
            case String pseudoType when pseudoType.equals(stringConstant0()) -> new InteractionSnapshot(packet.entityId(), packet.uuid());
            case String pseudoType when ColorKind.matches(pseudoType) -> new ColorKind(packet.entityId(), packet.uuid(), pseudoType);
            case String pseudoType when TrackedKind.matches(pseudoType) -> new TrackedKind(packet.entityId(), packet.uuid(), pseudoType);
            case String pseudoType -> new ModelEntry(packet.entityId(), packet.uuid(), pseudoType);
        };
    }

    /// Creates the variant that matches the entity kind.
    static EffectVariant create(ChunkManager chunkManager, EntityKind entityKind) {
        // Each kind gets the variant of the matching type, and all of them share the given
        // ChunkManager.
        return switch (entityKind) {
            case LinkedEntry windCharge -> new ClientWindCharge(chunkManager, windCharge);
            case InteractionSnapshot interaction -> new SyncedInteraction(chunkManager, interaction);
            case ColorKind block -> new BlockVariant(chunkManager, block);
            case TrackedKind item -> new ItemVariant(chunkManager, item);
            case ModelEntry model -> new ModelVariant(chunkManager, model);
        };
    }

    /// Returns the bounding box for an entity kind.
    static AABB boundingBox(EntityKind entityKind) {
        // Uses each variant's static helper, so no entity has to exist yet; model kinds convert
        // their stored bounds directly.
        return switch (entityKind) {
            case LinkedEntry windCharge -> ClientWindCharge.boundingBoxFor(windCharge);
            case InteractionSnapshot interaction -> SyncedInteraction.boundingBoxOf(interaction);
            case ColorKind block -> BlockVariant.boundingBoxOf(block);
            case TrackedKind item -> ItemVariant.boundingBoxOf(item);
            case ModelEntry model -> EntityStateCache.toAABB(model.bounds);
        };
    }

    /**
     * The first call bootstraps the value into slot 0; a linkage failure is cached and rethrown on
     * each later call.
     */
    private static String stringConstant0() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 2122672092), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(0, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Lookup failures are turned into LinkageErrors by failure before they are cached in slot 1.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(BootstrapHost.class, "", bootstrapType0());
                cell = LinkCell.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkCell.keep(1, null, LinkCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType0() {
        // The bootstrap takes a Lookup first and returns a String, as LinkCell.constant requires.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, Integer.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /// Caches each lazily bootstrapped constant, or the linkage error raised while resolving it.
    final class LinkCell {
        final Object value;
        final LinkageError error;
        /**
         * Two slots: 0 holds the type string and 1 the bootstrap handle.
         */
        final static AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(2);

        LinkCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkCell keep(int n, Object object, LinkageError linkageError) {
            // Only the first cell stored in a slot is kept; racing callers all get that winner
            // back.
            cells.compareAndSet(n, null, new LinkCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // A handle whose first parameter is not a Lookup, or that has fewer than two
                // parameters, is rejected before it is invoked.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object bootstrapped = methodHandle.invokeWithArguments(objectArray);
                // Casts the result to the expected type in objectArray[2]. Errors pass through
                // unchanged, and anything else is wrapped as a BootstrapMethodError so callers can
                // cache it.
                return MethodHandles.identity((Class)objectArray[2]).invoke(bootstrapped);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is reused as is. Otherwise each reflective exception is mapped
            // to its matching error type and keeps the original cause, or the exception itself
            // when there is none.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
