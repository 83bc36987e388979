/*
 * Turns a left click with the terminal link card into a linking step instead of a block hit.
 * leftClick cancels the hit, sends the click to camera linking or to accessClick according to the
 * card's mode, and shows the returned result on the action bar. accessClick keeps its progress in
 * the card's custom data as a stored control source, keypass manager or selected reader, and a
 * later click links that selection to the clicked terminal or door. Selecting a control source
 * clears the reader and keypass keys, selecting a keypass manager clears the reader key, and
 * selecting a reader clears the keypass keys.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.item.TerminalLinkCardItem;
import fr.calvotia.industrialfacilities.security.CameraLinking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Registered on this mod id's event bus, so the static handler below runs for block left clicks;
 * the private constructor keeps the class from being instantiated.
 */
@EventBusSubscriber(modid = "industrial_facilities")
public final class AccessLinkEvents {
    /**
     * A left click with the link card in the main hand links instead of hitting the block; the
     * server handles it and shows the result on the action bar.
     */
    @SubscribeEvent
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Only the main hand counts, so a card held in the off hand leaves the click alone.
        ItemStack card = event.getEntity().getMainHandItem();
        // Other left-click actions, and any item that is not a link card, pass through unchanged.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !(card.getItem() instanceof TerminalLinkCardItem)) return;
        // Cancelled before the side check, so the client also stops treating the click as a hit on
        // the block.
        event.setCanceled(true);
        // On the client the handler stops here after cancelling; only the server reads or writes
        // the card.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessBadges.Result result = TerminalLinkCardItem.automationMode(card)
                ? CameraLinking.click(player, event.getPos(), card)
                : accessClick(player, event.getPos(), card);
        // Messages carrying the mod's gui prefix are translation keys, such as those built by
        // controlResult and keypass; other messages are shown as literal text. The true flag puts
        // the message on the action bar.
        player.displayClientMessage(result.message().startsWith("gui.industrial_facilities.")
                ? Component.translatable(result.message()) : Component.literal(result.message()), true);
    }

    /**
     * Checks cases in a fixed order: selecting or clearing a control terminal, using a stored
     * control source, acting on a clicked access terminal, and finally linking a stored reader to
     * a door.
     */
    static AccessBadges.Result accessClick(ServerPlayer player, BlockPos position, ItemStack selector) {
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(player.level(), position);
        // A copy of the card data used only for reading; every change goes through
        // CustomData.update on the stack itself.
        CompoundTag selection = selector.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Enters the selection branch when nothing is stored, when Shift is held, or when this
        // control terminal is already the stored source. A card holding source A that is clicked
        // on control terminal B without Shift skips this branch and links A to B below.
        if (terminal instanceof ControlTerminalEntity control
                && (!selection.hasUUID("ControlSource") || player.isShiftKeyDown()
                || selection.getUUID("ControlSource").equals(control.instanceId))) {
            if (!control.isOwner(player)) return controlResult("owner_only");
            // Clicking the stored source again clears the selection instead of storing it again.
            boolean clear = selection.hasUUID("ControlSource")
                    && selection.getUUID("ControlSource").equals(control.instanceId);
            CustomData.update(DataComponents.CUSTOM_DATA, selector, data -> {
                clearControlSelection(data);
                data.remove("AccessReader"); data.remove("KeypassManager"); data.remove("KeypassManagerPos");
                data.remove("KeypassDimension");
                if (!clear) {
                    data.putUUID("ControlSource", control.instanceId);
                    data.putLong("ControlPosition", control.getBlockPos().asLong());
                    data.putString("ControlDimension", player.level().dimension().location().toString());
                }
            });
            return controlResult(clear ? "selection_cleared" : control.lockdown() ? "select_lockdown" : "select_button");
        }
        // With a source stored, any target not handled above becomes the link target for that
        // source.
        if (selection.hasUUID("ControlSource")) {
            ServerLevel level = player.serverLevel();
            BlockPos sourcePosition = BlockPos.of(selection.getLong("ControlPosition"));
            // The source must be in this dimension, in a loaded chunk, still a control terminal
            // with the same instance id and still owned by the player; otherwise the stale
            // selection is dropped from the card.
            if (!selection.getString("ControlDimension").equals(level.dimension().location().toString())
                    || !TerminalLinks.loaded(level, sourcePosition) || !(AccessTerminalEntity.resolve(level, sourcePosition)
                    instanceof ControlTerminalEntity source) || !source.instanceId.equals(selection.getUUID("ControlSource"))
                    || !source.isOwner(player)) {
                CustomData.update(DataComponents.CUSTOM_DATA, selector, AccessLinkEvents::clearControlSelection);
                return controlResult("source_unavailable");
            }
            // The string returned by link is a suffix; controlResult turns it into a success only
            // for the suffixes it lists.
            return controlResult(TerminalControlData.get(level).link(level, source, position));
        }
        if (terminal != null) {
            // Clicking a manager keypass stores it on the card so a later Shift click on a reader
            // can link them.
            if (terminal instanceof KeypassTerminalEntity keypass && keypass.manager()) {
                if (!keypass.isOwner(player) || !KeypassData.validDevice(player, keypass)) {
                    return keypass("link_denied");
                }
                CustomData.update(DataComponents.CUSTOM_DATA, selector, data -> {
                    data.remove("AccessReader");
                    data.putUUID("KeypassManager", keypass.instanceId);
                    data.putLong("KeypassManagerPos", keypass.getBlockPos().asLong());
                    data.putString("KeypassDimension",
                            player.level().dimension().location().toString());
                });
                return keypass("manager_selected");
            }
            if (terminal.encoder || terminal.bank) {
                return AccessBadges.Result.fail(
                        "La carte de liaison se configure sur un terminal lecteur.");
            }
            if (!terminal.isOwner(player)) {
                return AccessBadges.Result.fail("Seul le créateur du terminal peut le lier.");
            }
            // Shift with a stored manager links the clicked terminal to it, which must be a
            // keypass terminal in the manager's dimension.
            if (player.isShiftKeyDown() && selection.hasUUID("KeypassManager")) {
                if (!(terminal instanceof KeypassTerminalEntity reader)
                        || !selection.getString("KeypassDimension")
                        .equals(player.level().dimension().location().toString())) {
                    return keypass("link_denied");
                }
                BlockPos managerPosition = BlockPos.of(selection.getLong("KeypassManagerPos"));
                // The manager must be loaded and still carry the instance id stored when it was
                // selected.
                if (!TerminalLinks.loaded(player.serverLevel(), managerPosition)
                        || !(AccessTerminalEntity.resolve(player.level(), managerPosition)
                        instanceof KeypassTerminalEntity manager)
                        || !manager.instanceId.equals(selection.getUUID("KeypassManager"))) {
                    return keypass("link_denied");
                }
                return keypass(KeypassData.get(player.serverLevel())
                        .link(player, manager, reader));
            }
            // Shift without a stored manager groups the clicked reader with the previously
            // selected reader.
            if (player.isShiftKeyDown()) {
                return selection.hasUUID("AccessReader")
                        ? AccessDoorService.linkReaders(player, selection.getUUID("AccessReader"), terminal)
                        : AccessBadges.Result.fail("Sélectionne d'abord un lecteur avec un clic gauche sans Maj.");
            }
            // Stores the terminal's code as the selected reader; dropping the manager keys makes a
            // later Shift click group readers instead of linking a keypass.
            UUID id = terminal.ensureCode();
            CustomData.update(DataComponents.CUSTOM_DATA, selector, data -> {
                data.remove("KeypassManager"); data.remove("KeypassManagerPos");
                data.remove("KeypassDimension");
                data.putUUID("AccessReader", id);
            });
            return AccessBadges.Result.success("Lecteur sélectionné. Clic gauche sur une porte, ou Maj + clic gauche sur un autre lecteur.");
        }
        // Reached only when the clicked block holds no access terminal.
        IndustrialDoorEntity door = AccessDoorService.resolveDoor(player.level(), position);
        if (door == null) {
            return AccessBadges.Result.fail("Sélectionne un lecteur assemblé, puis une porte ou un autre lecteur avec Maj.");
        }
        if (!selection.hasUUID("AccessReader")) {
            return AccessBadges.Result.fail("Sélectionnez d'abord un terminal lecteur avec la carte.");
        }
        return AccessDoorService.link(player, selection.getUUID("AccessReader"), door);
    }

    /**
     * Removes the three control keys together so no partial selection remains on the card.
     */
    private static void clearControlSelection(CompoundTag data) {
        data.remove("ControlSource");
        data.remove("ControlPosition");
        data.remove("ControlDimension");
    }

    /**
     * The listed suffixes give a success and any other suffix, including one returned by
     * TerminalControlData.link, gives a failure.
     */
    private static AccessBadges.Result controlResult(String suffix) {
        String key = "gui.industrial_facilities.terminal_control." + suffix;
        return switch (suffix) {
            case "linked", "unlinked", "select_button", "select_lockdown", "selection_cleared" ->
                    AccessBadges.Result.success(key);
            default -> AccessBadges.Result.fail(key);
        };
    }

    /**
     * Only "linked" and "manager_selected" count as success; every other suffix is a failure.
     */
    private static AccessBadges.Result keypass(String suffix) {
        String key = "gui.industrial_facilities.keypass." + suffix;
        return suffix.equals("linked") || suffix.equals("manager_selected")
                ? AccessBadges.Result.success(key) : AccessBadges.Result.fail(key);
    }

    private AccessLinkEvents() {
    }
}
