/*
 * Client-only glue for the access menus. At registration it binds the four screen factories to
 * their menu types. At client setup it installs receivers on the message classes. Each receiver
 * passes packet data on only when the local player's open container has the menu id the packet
 * carries and is of the expected menu class.
 */
package fr.calvotia.industrialfacilities.access.client;

import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.access.ui.AccessMenus;
import fr.calvotia.industrialfacilities.access.ui.AccessMessages;
import fr.calvotia.industrialfacilities.access.ui.BadgeBankMenu;
import fr.calvotia.industrialfacilities.access.ui.BadgeBankMessages;
import fr.calvotia.industrialfacilities.access.ui.KeypassMenu;
import fr.calvotia.industrialfacilities.access.ui.KeypassMenus;
import fr.calvotia.industrialfacilities.access.ui.KeypassMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Binds the access screens and hands each state packet to the open menu it names. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class AccessUiClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(AccessMenus.TYPE, AccessScreen::new);
        event.register(AccessMenus.BANK_TYPE, BadgeBankScreen::new);
        event.register(AccessMenus.WALLET_TYPE, BadgeWalletScreen::new);
        event.register(KeypassMenus.TYPE, KeypassScreen::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // States for a menu id other than the one open are dropped.
        AccessMessages.receiver = state -> {
            if (open(state.menuId()) instanceof AccessMenu menu) menu.receive(state);
        };
        // Device link lists serve two menu kinds; whichever of the two is open gets the list
        // assigned directly.
        AccessMessages.deviceReceiver = list -> {
            AbstractContainerMenu opened = open(list.menuId());
            if (opened instanceof AccessMenu menu) menu.deviceLinks = list.links();
            if (opened instanceof KeypassMenu menu) menu.deviceLinks = list.links();
        };
        BadgeBankMessages.receiver = state -> {
            if (open(state.menuId()) instanceof BadgeBankMenu menu) menu.receive(state);
        };
        KeypassMessages.receiver = state -> {
            if (open(state.menuId()) instanceof KeypassMenu menu) menu.receive(state);
        };
    }

    /**
     * Returns null when there is no local player or the open container's id differs; null never
     * passes instanceof, so callers need no null check.
     */
    private static AbstractContainerMenu open(int menuId) {
        var player = Minecraft.getInstance().player;
        return player != null && player.containerMenu.containerId == menuId ? player.containerMenu : null;
    }

    private AccessUiClient() {
    }
}
