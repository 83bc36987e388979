/*
 * Registers the supervision block entity type and menu type during registry setup, and handles
 * sneaking main-hand right-clicks made with a portable console item. On a supervision display
 * block, the server finds or assembles the display entity, checks owner and distance, then binds
 * the console's resolved connection and reports the outcome as a translated action-bar message. On
 * an access terminal, it opens the terminal menu for its owner instead. TYPE and MENU stay null
 * until the RegisterEvent handler has run.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.block.SupervisionDisplayBlock;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class SupervisionContent {
    /**
     * Assigned inside the block-entity registry callback and shared by both the console and
     * display blocks.
     */
    public static BlockEntityType<SupervisionConsoleEntity> TYPE;
    public static MenuType<SupervisionMenu> MENU;

    private SupervisionContent() {}

    /**
     * Both registrations below use "supervision_console", which does not clash because they go
     * into different registries.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK_ENTITY_TYPE, registry -> {
            TYPE = BlockEntityType.Builder.of(SupervisionConsoleEntity::new, IndustrialFacilitiesModBlocks.SUPERVISION_CONSOLE.get(), IndustrialFacilitiesModBlocks.SUPERVISION_DISPLAY.get()).build(null);

            registry.register(id("supervision_console"), TYPE);
        });

        event.register(Registries.MENU, registry -> {
            // A menu type built this way passes the client constructor the extra buffer data the
            // server writes when opening the menu.
            MENU = IMenuTypeExtension.create(SupervisionMenu::new);
            registry.register(id("supervision_console"), MENU);
        });
    }

    @SubscribeEvent
    public static void configureConnection(PlayerInteractEvent.RightClickBlock event) {
        // Requiring the main hand keeps the handler from acting twice per click, and any other
        // click falls through to normal interaction.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown() || !(event.getItemStack().getItem() instanceof PortableConsoleItem)) {
            return;
        }

        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof SupervisionDisplayBlock) {
            // Cancelling on both sides stops the block's own use and the item's use; sidedSuccess
            // yields SUCCESS on the client and CONSUME on the server.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            if (event.getEntity() instanceof ServerPlayer player && player.isAlive() && !player.isSpectator()) {
                ServerLevel level = player.serverLevel();
                // An existing display is reused, otherwise one is assembled with the clicking
                // player as placer and the clicked block's facing.
                SupervisionConsoleEntity display = SupervisionConsoleEntity.resolve(level, event.getPos());
                if (display == null) {
                    display = SupervisionConsoleEntity.assemble(level, event.getPos(), player.getUUID(), level.getBlockState(event.getPos()).getValue(SupervisionConsoleBlock.FACING));
                }

                String message;
                // Assembly can itself return null, which is reported rather than treated as an
                // error.
                if (display == null) {
                    message = "display_assemble";
                } else {
                    // Only the owner, standing within 8 blocks, may pair the display
                    if (!player.getUUID().equals(display.placedBy) || display.bounds().distanceToSqr(player.position()) > 64) {
                        message = "display_owner";
                    } else {
                        // With no connection to resolve from the held console, the display is left
                        // unbound.
                        PortableConsoleItem.Connection connection = PortableConsoleItem.resolve(player, event.getItemStack());
                        if (connection == null) {
                            message = "display_unpaired";
                        } else {
                            display.bindDisplay(level, connection, true);
                            message = "display_paired";
                        }
                    }
                }
                // For example, a successful pairing shows
                // "gui.industrial_facilities.supervision.display_paired" in the action bar.
                player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision." + message), true);
            }
            return;
        }

        // Only reached when the clicked block is not a display.
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(event.getLevel(), event.getPos());
        if (terminal != null) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            // Non-owners still have the click consumed, but no menu opens.
            if (event.getEntity() instanceof ServerPlayer player && terminal.isOwner(player)) SupervisionMenu.openTerminal(player, terminal, event.getItemStack());
            return;
        }

    }
}
