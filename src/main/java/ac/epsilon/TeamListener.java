package ac.epsilon;

import java.util.Map;
import java.util.function.BiConsumer;

/** Team memberships: member name mapped to team name. */
public final class TeamListener {
    public final Map<String, String> teamOfMember;

    public TeamListener(Map<String, String> teamOfMember) {
        this.teamOfMember = teamOfMember;
    }

    /** An immutable copy of the current memberships. */
    public TeamListener snapshot() {
        return new TeamListener(Map.copyOf(teamOfMember));
    }

    /** Passes each (member, team) pair. */
    public void forEach(BiConsumer<String, String> action) {
        teamOfMember.forEach(action);
    }

    /** The team of a member, or null when it has none. */
    public String keyOf(String member) {
        return teamOfMember.get(member);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TeamListener listener && teamOfMember.equals(listener.teamOfMember);
    }

    @Override
    public int hashCode() {
        return teamOfMember.hashCode();
    }
}
