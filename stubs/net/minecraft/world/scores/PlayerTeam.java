// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: only the members this project calls.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private final String name;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public void setCollisionRule(CollisionRule rule) {
        this.collisionRule = rule;
    }

    public void setAllowFriendlyFire(boolean allow) {
        this.allowFriendlyFire = allow;
    }
}
