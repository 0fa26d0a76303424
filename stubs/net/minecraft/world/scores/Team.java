// Stand-in for Minecraft's net.minecraft.world.scores.Team: only the members this project calls.
package net.minecraft.world.scores;

public abstract class Team {
    /** Which entities a team's members push. */
    public enum CollisionRule {
        ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM
    }
}
