// Stand-in for Minecraft's VillagerData: only the members this project calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Holder;

/** A villager's data; only the profession is modelled here. */
public record VillagerData(Holder<VillagerProfession> profession) {
    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession);
    }
}
