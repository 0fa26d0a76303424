// Stand-in for Minecraft's net.minecraft.util.BitStorage: only the members this project calls.
package net.minecraft.util;

import java.util.function.IntConsumer;

public interface BitStorage {
    int get(int index);

    void set(int index, int value);

    int getSize();

    int getBits();

    long[] getRaw();

    void getAll(IntConsumer consumer);
}
