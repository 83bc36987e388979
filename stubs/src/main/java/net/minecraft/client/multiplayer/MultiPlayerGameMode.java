package net.minecraft.client.multiplayer;

// Stand-in for Minecraft's MultiPlayerGameMode, written for this project from the way the mod calls it.

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/**
 * Sends the player's menu actions to the integrated server: they run on the server thread against
 * the same player's open menu when its container id matches, then the menu broadcasts its changes.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        onServer(containerId, player -> {
            if (player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
        });
    }

    /** The click is applied to the client menu at once, as the game predicts it, and on the server. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, button, type, player);
        onServer(containerId, serverPlayer -> {
            serverPlayer.containerMenu.clicked(slotId, button, type, serverPlayer);
            serverPlayer.containerMenu.broadcastChanges();
        });
    }

    /**
     * Unlike Minecraft, which sends a packet over the connection, this stub runs the action
     * directly on the integrated server and does nothing when there is none.
     */
    private void onServer(int containerId, Consumer<ServerPlayer> action) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        var id = minecraft.player.getUUID();
        server.execute(() -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.getUUID().equals(id) && player.containerMenu.containerId == containerId
                        && player.containerMenu.stillValid(player)) action.accept(player);
            }
        });
    }
}
