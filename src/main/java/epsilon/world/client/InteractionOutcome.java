/*
 * Pairs a game interaction result with a text label as one value.
 */
package epsilon.world.client;

import net.minecraft.world.InteractionResult;

record InteractionOutcome(InteractionResult result, String label) {
}
