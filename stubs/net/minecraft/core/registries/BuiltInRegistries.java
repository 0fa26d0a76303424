// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only the members this project calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** Set by whoever bootstraps the registries. */
    public static Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE;
    /** Set by whoever bootstraps the registries. */
    public static Registry<Item> ITEM;
    /** Set by whoever bootstraps the registries. */
    public static Registry<Attribute> ATTRIBUTE;
    /** Set by whoever bootstraps the registries. */
    public static Registry<EntityType<?>> ENTITY_TYPE;
    /** Set by whoever bootstraps the registries. */
    public static Registry<MobEffect> MOB_EFFECT;
    /** The registry of registries; starts empty. */
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.parse("minecraft:root")), null);
    /** Starts empty. */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, null);
    /** Starts empty. */
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID, null);
    /** Starts empty. */
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = new MappedRegistry<>(Registries.VILLAGER_PROFESSION, null);
    public static final DataComponentInitializers DATA_COMPONENT_INITIALIZERS = new DataComponentInitializers();

    private BuiltInRegistries() {
    }
}
