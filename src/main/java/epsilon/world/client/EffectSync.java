/*
 * Converts between live mob effect instances and immutable effect-state records, so a client can
 * snapshot, restore, apply and advance an entity's effects. The static initializer resolves
 * handles to a private hidden-effect field and to a nested blend object with two float fields,
 * using names returned by the string-constant methods. toInstance and toState read and write those
 * handles and recurse through the hidden-effect chain. Registry holders are looked up by effect id
 * through a shared concurrent cache. Each constant method stores its value, or the linkage error
 * it hit, in a shared atomic array so that later calls reuse that outcome.
 */
package epsilon.world.client;

import ac.epsilon.BootstrapHost;
import ac.epsilon.EffectPayload;
import ac.epsilon.EffectState;
import ac.epsilon.client.FieldHandles;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/// Converts mob effect instances to and from effect states, including the private hidden effect and blend values.
final class EffectSync {
    /**
     * Handle to a MobEffectInstance field of the same type; toInstance and toState follow it
     * recursively, so a chain of nested instances maps to an equally deep chain of nested states.
     */
    private static final VarHandle hiddenEffect;
    /**
     * Nested class found on MobEffectInstance by name; it is the owner of the blendTime and
     * blendDuration handles and the field type of blendData.
     */
    private static final Class blendDataClass;
    private static final VarHandle blendData;
    private static final VarHandle blendTime;
    private static final VarHandle blendDuration;
    /**
     * Maps an effect id string to its registry holder. When the lookup throws, computeIfAbsent
     * records nothing, so an unknown id is retried on every call.
     */
    private static final Map holderCache;

    static {
        // Order matters: blendDataClass must be resolved before the three handles below, because
        // they use it as a field type or an owner class.
        hiddenEffect = FieldHandles.findVarHandle(MobEffectInstance.class, stringConstant0(), MobEffectInstance.class);
        blendDataClass = FieldHandles.findNestedClass(MobEffectInstance.class, stringConstant1());
        blendData = FieldHandles.findVarHandle(MobEffectInstance.class, stringConstant2(), blendDataClass);
        blendTime = FieldHandles.findVarHandle(blendDataClass, stringConstant3(), float.class);
        blendDuration = FieldHandles.findVarHandle(blendDataClass, stringConstant4(), float.class);
        holderCache = new ConcurrentHashMap<>();
    }

    private EffectSync() {
    }

    /**
     * Parses the id as an Identifier and fetches it from the built-in mob effect registry;
     * orElseThrow throws for an id that is not registered.
     */
    private static Holder resolveHolder(String id) {
        return (Holder) holderCache.computeIfAbsent(id, (Function<String, Holder>) key -> BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(key)).orElseThrow());
    }

    static void applyEffect(LivingEntity entity, EffectPayload payload) {
        // Only the public constructor fields come from the payload, so a new instance has no
        // hidden effect and keeps its default blend state.
        MobEffectInstance instance = new MobEffectInstance(resolveHolder(payload.effectId()), payload.duration(), payload.amplifier(), payload.ambient(), payload.visible(), payload.showIcon());
        if (!payload.blend()) {
            // With blending off the instance skips its blend transition and shows at full strength
            // at once, not fading in over ticks.
            instance.skipBlending();
        }
        // forceAddEffect is given no source entity.
        entity.forceAddEffect(instance, null);
    }

    static void removeEffect(LivingEntity entity, String effectId) {
        // Goes through the same cache as resolveHolder. The NoUpdate variant only takes the entry
        // out of the map and skips the follow-up removal handling that removeEffect runs.
        entity.removeEffectNoUpdate((Holder) holderCache.computeIfAbsent(effectId, (Function<String, Holder>) key -> BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(key)).orElseThrow()));
    }

    /// Replaces an entity's active effects with instances built from the given states.
    static void restoreEffects(LivingEntity entity, Map effects) {
        // Writes straight into the entity's own map. Clearing it first drops effects that are
        // missing from the states, and no add or remove hooks run.
        Map activeEffects = entity.getActiveEffectsMap();
        activeEffects.clear();
        // Only the values are read: each rebuilt instance is keyed by its own holder, so two
        // states that name the same effect leave only the last one.
        for (EffectState effectState : (Collection<EffectState>) effects.values()) {
            MobEffectInstance effect = toInstance(effectState);
            activeEffects.put(effect.getEffect(), effect);
        }
    }

    /// Snapshots every active effect, including its private state, keyed by effect id.
    static Map snapshotEffects(LivingEntity entity) {
        if (entity.getActiveEffectsMap().isEmpty()) {
            // No active effects gives the shared immutable empty map without allocating.
            return Map.of();
        }
        Map effects = new HashMap();
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            EffectState effectState = toState(effect);
            // Keyed by the registered name, so a later instance of the same effect replaces an
            // earlier one; Map.copyOf then makes the result unmodifiable.
            effects.put(effectState.effectId(), effectState);
        }
        return Map.copyOf(effects);
    }

    /// Ticks each effect state once on the client and returns the resulting states.
    static Map blendEffects(Map source) {
        if (source.isEmpty()) {
            // An empty input is returned as the same map object, not as a copy.
            return source;
        }
        Map copy = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
            // Each state is rebuilt into a throwaway instance, ticked once on the client side and
            // converted back. The source map is left as it was and its keys are kept.
            MobEffectInstance instance = toInstance((EffectState)entry.getValue());
            instance.tickClient();
            copy.put((String)entry.getKey(), toState(instance));
        }
        return Map.copyOf(copy);
    }

    static MobEffectInstance toInstance(EffectState effect) {
        // The constructor cannot set the private fields, so they are overwritten right after it.
        // Example: a state whose hidden state has no hidden state of its own yields two instances,
        // the outer one's hidden field pointing at the inner one.
        MobEffectInstance instance = new MobEffectInstance(resolveHolder(effect.effectId()), effect.duration(), effect.amplifier(), effect.ambient(), effect.visible(), effect.showIcon());
        hiddenEffect.set(instance, effect.hiddenEffect() == null ? null : toInstance(effect.hiddenEffect()));
        // Writes into the blend object the constructor created, so that object must exist once
        // construction is done.
        Object blend = blendData.get(instance);
        blendTime.set(blend, effect.blendTime());
        blendDuration.set(blend, effect.blendDuration());
        return instance;
    }

    static EffectState toState(MobEffectInstance effect) {
        // Mirrors toInstance field by field, so feeding the result back to toInstance rebuilds the
        // same public fields, hidden chain and blend floats.
        Object blend = blendData.get(effect);
        MobEffectInstance hidden = (MobEffectInstance) hiddenEffect.get(effect);
        return new EffectState(effect.getEffect().getRegisteredName(), effect.getDuration(), effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon(), hidden == null ? null : toState(hidden), (float)blendTime.get(blend), (float)blendDuration.get(blend));
    }

    /**
     * The first call runs the bootstrap handle through LinkCell.constant with this class's lookup,
     * an empty name, String as the expected type and two trailing arguments, then caches the
     * result in slot 0. A failure is cached as well and rethrown on every later call.
     */
    private static String stringConstant0() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 207021442), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(0, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Looks up a static method with an empty name on BootstrapHost. Reflective failures are turned
     * into LinkageErrors by failure, so every cached outcome is a value or a LinkageError.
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
        // LinkCell.constant requires the first parameter to be a Lookup and the result type to be
        // String.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, Integer.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme in slot 2; the value is the nested class name passed to findNestedClass.
     */
    private static String stringConstant1() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 493626407), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(2, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Same scheme in slot 3; the value is the blendData field name.
     */
    private static String stringConstant2() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 354394258), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(3, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Same scheme in slot 4; the value is the blendTime field name.
     */
    private static String stringConstant3() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 1392591076), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(4, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Same scheme in slot 5; the value is the blendDuration field name.
     */
    private static String stringConstant4() {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", -407341484), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(5, null, linkageError);
            }
        }
        return (String) cell.get();
    }

    /**
     * Same scheme with the second bootstrap handle, cached in slot 6 (the handle itself is in slot
     * 7). Integer.TYPE as the expected type makes the Object result unbox to int.
     */
    private static int intConstant5() {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkCell.keep(6, LinkCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", Integer.TYPE, (long)-4201205867549162866L, 2058620161), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(6, null, linkageError);
            }
        }
        return (Integer)cell.get();
    }

    private static MethodHandle bootstrapHandle1() {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(BootstrapHost.class, "", bootstrapType1());
                cell = LinkCell.keep(7, bootstrap, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkCell.keep(7, null, LinkCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(7, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType1() {
        // The bootstrap returns Object; LinkCell.constant converts it to the requested primitive
        // type, and a result that is not an Integer fails there as a wrapped ClassCastException.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme as intConstant5, cached in slot 8.
     */
    private static int intConstant6() {
        LinkCell cell = LinkCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkCell.keep(8, LinkCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", Integer.TYPE, (long)-6441734702690235000L, 1366639048), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(8, null, linkageError);
            }
        }
        return (Integer)cell.get();
    }

    /**
     * Same scheme as intConstant5, cached in slot 9.
     */
    private static int intConstant7() {
        LinkCell cell = LinkCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkCell.keep(9, LinkCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", Integer.TYPE, (long)-2082031366421789807L, 1714298716), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(9, null, linkageError);
            }
        }
        return (Integer)cell.get();
    }

    /**
     * Same scheme as intConstant5, cached in slot 10.
     */
    private static int intConstant8() {
        LinkCell cell = LinkCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkCell.keep(10, LinkCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", Integer.TYPE, (long)8230301962383477727L, 1343801581), null);
            } catch (LinkageError linkageError) {
                cell = LinkCell.keep(10, null, linkageError);
            }
        }
        return (Integer)cell.get();
    }

    /// Caches each lazily bootstrapped constant, or the linkage error raised while resolving it.
    private static final class LinkCell {
        /**
         * Returned by get only when error is null.
         */
        final Object value;
        final LinkageError error;
        /**
         * Eleven slots: 1 and 7 hold the two bootstrap handles, and the other nine hold the
         * constants.
         */
        final static AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(11);

        LinkCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs the cell only while the slot is empty. Reading the slot back
            // makes racing threads share the winning cell, and a losing thread's result is
            // discarded.
            cells.compareAndSet(n, null, new LinkCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // The same stored error object is rethrown on each call.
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
                // Rejects a handle with fewer than two parameters or with no Lookup first.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object bootstrapped = methodHandle.invokeWithArguments(objectArray);
                // objectArray[2] is the expected type; identity of that type casts or unboxes the
                // result. Non-Error failures are wrapped in BootstrapMethodError, which is a
                // LinkageError, so the callers' catch blocks cache them.
                return MethodHandles.identity((Class)objectArray[2]).invoke(bootstrapped);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as is. Otherwise, for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception; a type not listed below becomes a plain IncompatibleClassChangeError.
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
