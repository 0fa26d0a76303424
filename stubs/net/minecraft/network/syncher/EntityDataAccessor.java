// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only the members this project calls.
package net.minecraft.network.syncher;

/** The slot id and serializer of one synched entity value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
