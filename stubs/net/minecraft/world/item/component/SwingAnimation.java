// Stand-in for Minecraft's net.minecraft.world.item.component.SwingAnimation: only the members this project calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

/** How an item swings, and for how many ticks. */
public record SwingAnimation(SwingAnimationType type, int duration) {
}
