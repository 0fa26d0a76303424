// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only the members this project calls.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.world.level.block.state.StateDefinition;

public class Fluid {
    public StateDefinition<Fluid, FluidState> stateDefinition = new StateDefinition<>(List.of());

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
    }
}
