/*
 * Takes an immutable copy of the tracker's team map and a snapshot of its memberships, then builds
 * a fresh Scoreboard from them. Each map entry becomes a PlayerTeam with its collision rule and
 * friendly-fire flag, and each member is then added to its named team.
 */
package epsilon.world.client;

import ac.epsilon.EntityTracker;
import ac.epsilon.PlayerEntry;
import ac.epsilon.TeamListener;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

final class TeamSnapshot {
    final Map teamsByName;
    final TeamListener teamListener;
    final Scoreboard scoreboard = new Scoreboard();

    TeamSnapshot(EntityTracker tracker) {
        teamsByName = Map.copyOf(tracker.teams);
        teamListener = tracker.memberships.snapshot();
        teamsByName.forEach((BiConsumer<String, PlayerEntry>) (name, entry) -> {
            PlayerTeam playerTeam = scoreboard.addPlayerTeam(name);
            // valueOf throws IllegalArgumentException unless the stored string exactly matches a
            // CollisionRule constant name.
            playerTeam.setCollisionRule(Team.CollisionRule.valueOf(entry.collisionRule()));
            playerTeam.setAllowFriendlyFire(entry.friendlyFire());
        });
        teamListener.forEach((member, team) -> {
            scoreboard.addPlayerToTeam(member, scoreboard.getPlayerTeam(team));
        });
    }
}
