/*
 * Converts between a SulfurCubeContent component, passed around as a plain Object, and the
 * ItemStackTemplate it holds; a wrong type throws ClassCastException.
 */
package ac.epsilon.inventory.client;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.SulfurCubeContent;

final class SulfurCubeContents {
    private SulfurCubeContents() {
    }

    static ItemStackTemplate wrap(Object content) {
        return ((SulfurCubeContent) content).absorbedBlockItemStack();
    }

    static Object absorbedBlockOf(ItemStackTemplate template) {
        return new SulfurCubeContent(template);
    }
}
