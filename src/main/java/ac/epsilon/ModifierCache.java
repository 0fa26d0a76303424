package ac.epsilon;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Wraps each AttributeModifier instance once, keyed by identity. */
public final class ModifierCache {
    private final Map<AttributeModifier, CachedModifier> entries = new IdentityHashMap<>();

    public CachedModifier get(AttributeModifier modifier, Supplier<? extends CachedModifier> factory) {
        return entries.computeIfAbsent(modifier, k -> factory.get());
    }
}
