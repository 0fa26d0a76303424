// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: only the members this project calls.
package net.minecraft.network.syncher;

/** The handler of one kind of synched entity value. */
public interface EntityDataSerializer<T> {
    /** A copy of the value; values of these stand-ins are treated as immutable. */
    default T copy(T value) {
        return value;
    }
}
