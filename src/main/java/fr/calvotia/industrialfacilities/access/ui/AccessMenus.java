/*
 * Registers three container menu types during the registry event and opens them for server players
 * after checking the player, the level and the target block entity. The static type fields stay
 * null until the MENU registration callback runs, so menus can only open after registration.
 * Terminal opening picks the badge bank menu or the access menu from the terminal's bank flag and
 * writes the opening data into the buffer. For access terminals it may then pass a held blank to
 * the menu it just opened, and doors reuse the access menu with a door title.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ControlTerminalEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;

import java.util.OptionalInt;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers and opens server-validated access-control container menus. */
@EventBusSubscriber(modid = "industrial_facilities")
public final class AccessMenus {
    /**
     * Assigned inside the registration callback, like the two fields below; each is null before
     * that callback runs.
     */
    public static MenuType<AccessMenu> TYPE;
    public static MenuType<BadgeBankMenu> BANK_TYPE;
    public static MenuType<BadgeWalletMenu> WALLET_TYPE;

    private AccessMenus() {
    }

    /**
     * Every menu and packet id shares this namespace; for example "badge_bank" becomes
     * industrial_facilities:badge_bank.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.MENU, helper -> {
            // Each type is stored before it is registered, so the static field and the registry
            // entry are the same instance.
            TYPE = IMenuTypeExtension.create(AccessMenu::new);
            helper.register(id("terminal_control"), TYPE);
            BANK_TYPE = IMenuTypeExtension.create(BadgeBankMenu::new);
            helper.register(id("badge_bank"), BANK_TYPE);
            WALLET_TYPE = IMenuTypeExtension.create(BadgeWalletMenu::new);
            helper.register(id("badge_wallet"), WALLET_TYPE);
        });
    }

    /** Opens the menu for a validated placed terminal or bank. */
    public static void open(Player player, AccessTerminalEntity terminal) {
        // A null hand means no blank is inserted after opening.
        open(player, terminal, null);
    }

    /**
     * Opens a controller for {@code terminal}; when {@code blankHand} is set, inserts the blank
     * held in that hand once the opened menu is verified active for the player.
     */
    public static void open(Player player, AccessTerminalEntity terminal, InteractionHand blankHand) {
        // A client-side player, a terminal on another level, an entity no longer resolved at its
        // own position, or a player the terminal refuses all end here with nothing opened.
        if (!(player instanceof ServerPlayer serverPlayer)
                || terminal.getLevel() != player.level()
                || AccessTerminalEntity.resolve(player.level(), terminal.getBlockPos()) != terminal
                || !terminal.canInteract(player)) {
            return;
        }
        // Bank terminals get the bank menu and ignore blankHand.
        if (terminal.bank) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (id, inv, p) -> new BadgeBankMenu(id, inv, terminal),
                            Component.translatable("gui.industrial_facilities.bank.title")),
                    buf -> BadgeBankMenu.writeOpening(buf, terminal));
            return;
        }
        // Control terminals choose "lockdown" or "button" from lockdown(); other terminals choose
        // "encoder" or "reader" from the encoder flag.
        String title = terminal instanceof ControlTerminalEntity control
                ? "gui.industrial_facilities.terminal_control."
                + (control.lockdown() ? "lockdown" : "button")
                : "gui.industrial_facilities.access."
                + (terminal.encoder ? "encoder" : "reader");
        OptionalInt openedContainer = serverPlayer.openMenu(
                new SimpleMenuProvider((id, inv, p) -> new AccessMenu(id, inv, terminal),
                        Component.translatable(title)),
                buf -> AccessMenu.writeOpening(buf, terminal));
        // openMenu gives an empty result when nothing opened, and matching the container id makes
        // sure the blank goes to the menu just opened rather than to some other AccessMenu.
        if (blankHand != null && openedContainer.isPresent()
                && serverPlayer.containerMenu instanceof AccessMenu access
                && access.containerId == openedContainer.getAsInt()) {
            access.insertHeldBlank(serverPlayer, blankHand);
        }
    }

    /** Opens the access settings menu for a door. */
    public static void openDoor(Player player, IndustrialDoorEntity door) {
        // Only a server player on the door's level, with a door size above zero, gets the menu.
        if (!(player instanceof ServerPlayer serverPlayer)
                || door.getLevel() != player.level() || door.size <= 0) {
            return;
        }
        serverPlayer.openMenu(new SimpleMenuProvider((id, inv, p) -> new AccessMenu(id, inv, door),
                Component.translatable("gui.industrial_facilities.access.door")),
                buf -> AccessMenu.writeOpening(buf, door));
    }
}
