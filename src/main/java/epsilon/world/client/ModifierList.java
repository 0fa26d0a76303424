package epsilon.world.client;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The decoded modifiers of an AttributeData, one list per attribute value. */
final class ModifierList {
    final List<List<AttributeModifier>> modifiers;

    private ModifierList(List<List<AttributeModifier>> modifiers) {
        this.modifiers = modifiers;
    }

    /** Reads a List of Lists of serialized AttributeModifierData forms. */
    static ModifierList decode(Object encoded) {
        return new ModifierList(((List<?>) encoded).stream()
                .map(list -> ((List<?>) list).stream().map(o -> AttributeModifierData.deserialize(o).modifier()).toList())
                .toList());
    }
}
