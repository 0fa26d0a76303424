// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: only the members this project calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** Adds a new team; the name must be free. */
    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team named '" + name + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    /** Puts the member into the team, leaving its old team. */
    public boolean addPlayerToTeam(String member, PlayerTeam team) {
        teamsByPlayer.put(member, team);
        return true;
    }
}
