/*
 * Walks the fluid registry and asks each possible state of every flowing fluid for its shape,
 * keeping no state of its own.
 */
package epsilon.world.client;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Computes the shape of every {@link FluidState} of every registered
 * {@link FlowingFluid} once, against an empty block getter at {@link BlockPos#ZERO}.
 */
public final class FluidShapeWarmer {

    private FluidShapeWarmer() {}

    public static void warmFluidShapes() {
        Iterator fluids = BuiltInRegistries.FLUID.iterator();

        while (fluids.hasNext()) {
            Fluid fluid = (Fluid) fluids.next();

            // Fluids that are not FlowingFluid are passed over without querying any state.
            if (fluid instanceof FlowingFluid) {
                Iterator states = fluid.getStateDefinition().getPossibleStates().iterator();

                while (states.hasNext()) {
                    FluidState state = (FluidState) states.next();
                    // The returned shape is discarded; the call is made only for what getShape
                    // does while computing it.
                    state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                }
            }
        }
    }
}
