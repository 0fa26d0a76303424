// Stand-in for Minecraft's net.minecraft.util.AbortableIterationConsumer: only the members this project calls.
package net.minecraft.util;

import java.util.function.Consumer;

@FunctionalInterface
public interface AbortableIterationConsumer<T> {
    Continuation accept(T value);

    static <T> AbortableIterationConsumer<T> forConsumer(Consumer<T> consumer) {
        return value -> {
            consumer.accept(value);
            return Continuation.CONTINUE;
        };
    }

    enum Continuation {
        CONTINUE, ABORT;

        public boolean shouldAbort() {
            return this == ABORT;
        }
    }
}
