// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only the members this project calls.
package net.minecraft.core.component;

public final class DataComponents {
    public static final DataComponentType<Object> WRITABLE_BOOK_CONTENT = new DataComponentType<>() {
    };

    private DataComponents() {
    }
}
