// Stand-in for Minecraft's ServerPlayer, written for this project from the way the mod calls it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

/**
 * The server side of a player. Its menus are mirrored to the local client player with the same
 * UUID: openMenu builds the client menu from the extra data (MenuScreens.create), and menu
 * changes reach that client menu through a ContainerSynchronizer. tick() must run once per server
 * tick: it broadcasts the open menu, closes it when stillValid fails, and ticks item use.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    /**
     * Starts at 0 and changes only through setPermissionLevel, where the real player's level comes
     * from the server's operator list for its profile.
     */
    private int permissionLevel;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        initMenu(inventoryMenu);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // --- game mode and permissions --------------------------------------------------------------

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == ServerPlayerGameMode.Mode.SPECTATOR;
    }

    /** Operator level 0-4 (the host's stand-in for the server's op list). */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    // --- menus -------------------------------------------------------------------------------

    /**
     * Builds the server menu, writes the extra data, opens the client menu and screen from it
     * (when this is the local client's player), then sends the menu's full state to the client.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraDataWriter.accept(extraData);
        LocalPlayer client = clientPlayer();
        if (client != null)
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), menu.containerId, provider.getDisplayName(),
                    new RegistryFriendlyByteBuf(Unpooled.copiedBuffer(extraData), server.registryAccess()));
        containerMenu = menu;
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu on the client (its screen closes) and on the server (removed). */
    @Override
    public void closeContainer() {
        LocalPlayer client = clientPlayer();
        if (client != null) client.clientSideCloseContainer();
        doCloseContainer();
    }

    /** Server side of closing: the menu's removed, then back to the inventory menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    private void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu source, int slot, ItemStack stack) {
                AbstractContainerMenu target = clientMenu(source.containerId);
                if (target != null) target.setItem(slot, 0, stack);
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu source, ItemStack stack) {
                AbstractContainerMenu target = clientMenu(source.containerId);
                if (target != null) target.setCarried(stack);
            }

            @Override
            public void sendDataChange(AbstractContainerMenu source, int id, int value) {
                AbstractContainerMenu target = clientMenu(source.containerId);
                if (target != null) target.setData(id, value);
            }
        });
    }

    /** The local client's copy of this player, if the client plays as this player. */
    @Nullable
    private LocalPlayer clientPlayer() {
        LocalPlayer client = Minecraft.getInstance().player;
        return client != null && client.getUUID().equals(getUUID()) ? client : null;
    }

    @Nullable
    private AbstractContainerMenu clientMenu(int containerId) {
        LocalPlayer client = clientPlayer();
        if (client == null) return null;
        if (containerId == 0) return client.inventoryMenu;
        return client.containerMenu.containerId == containerId ? client.containerMenu : null;
    }

    @Override
    public void tick() {
        gameMode.tick();
        containerMenu.broadcastChanges();
        // The client's inventory stays in step even while a menu without player slots is open.
        if (containerMenu != inventoryMenu) inventoryMenu.broadcastChanges();
        super.tick();
    }
}
