// Stand-in for Minecraft's net.minecraft.world.entity.Leashable: only the members this project calls.
package net.minecraft.world.entity;

/** An entity that can be leashed. */
public interface Leashable {
    LeashData getLeashData();

    void setLeashData(LeashData leashData);

    void setDelayedLeashHolderId(int holderId);

    /** Who holds the leash. */
    final class LeashData {
        public Entity leashHolder;
    }
}
