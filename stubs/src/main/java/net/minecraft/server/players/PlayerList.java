// Stand-in for Minecraft's PlayerList, written for this project from the way the mod calls it.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** The players connected to the server, in joining order; the first is the local client's. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players)
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players)
            if (player.getUUID().equals(id)) return player;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        // Only adds to the list; Minecraft's also loads player data and sends join packets.
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
