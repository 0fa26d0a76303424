// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.List;

public class StateDefinition<O, S> {
    private final List<S> possibleStates;

    public StateDefinition(List<S> possibleStates) {
        this.possibleStates = possibleStates;
    }

    public List<S> getPossibleStates() {
        return possibleStates;
    }
}
