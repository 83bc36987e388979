// Stand-in for Minecraft's PlayerTeam, written for this project from the way the mod calls it.
package net.minecraft.world.scores;

/** A scoreboard team (no teams are created in this host; Entity.getTeam() is null). */
public class PlayerTeam {
    private final String name;

    /**
     * Takes no scoreboard, unlike Minecraft's PlayerTeam.
     */
    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
