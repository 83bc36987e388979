// Stand-in for Minecraft's LocalPlayer, written for this project from the way the mod calls it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The client side of the player. Its menus are filled by the server player with the same UUID;
 * closing its menu tells that server player.
 */
public class LocalPlayer extends Player {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.minecraft = minecraft;
    }

    /** The server player this client plays as (integrated server), if any. */
    @Nullable
    private ServerPlayer serverPlayer() {
        MinecraftServer server = minecraft.getSingleplayerServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUUID());
    }

    @Override
    public boolean isCreative() {
        // Unlike Minecraft, which reads the client's own game mode, this stub asks the integrated
        // server's player and gives false when there is no such server.
        ServerPlayer server = serverPlayer();
        return server != null && server.isCreative();
    }

    @Override
    public boolean isSpectator() {
        ServerPlayer server = serverPlayer();
        return server != null && server.isSpectator();
    }

    /** Closing from the client (screen closed): the server closes its menu, then the client does. */
    @Override
    public void closeContainer() {
        ServerPlayer server = serverPlayer();
        if (server != null && server.containerMenu.containerId == containerMenu.containerId && server.containerMenu != server.inventoryMenu)
            server.doCloseContainer();
        clientSideCloseContainer();
    }

    /** Back to the inventory menu; the open screen closes (its removed() calls the menu's removed). */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
