/*
 * Runs the supervision console screen in four modes: a placed console (WORLD), a held portable
 * console (PORTABLE), an access terminal's settings (TERMINAL) and a display (DISPLAY). On the
 * server, broadcastChanges polls the console or the portable item's linked console for the network
 * view, the sector list and display details. It sends a Snapshot packet only when one of these
 * differs from the last values sent, and receive applies that packet on the client. Client
 * requests arrive through apply, editRoute, editSocket and joinRoutes. Each checks stillValid and
 * ownership before it changes SupervisionData, then calls refreshView to force a fresh snapshot.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyMenu;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SupervisionMenu extends AbstractContainerMenu {
    /**
     * Mode values go to the client as a byte in the open buffer. Kind-specific branches compare
     * against these.
     */
    public static final int WORLD = 0;
    public static final int PORTABLE = 1;
    public static final int TERMINAL = 2;
    public static final int DISPLAY = 3;
    /**
     * Action kinds carried by Action packets. They reuse the numbers of the mode constants but are
     * only ever compared with packet.kind().
     */
    public static final int SAVE_SECTOR = 0;
    public static final int PAIR = 1;
    public static final int RENAME = 2;
    public static final int POSITION = 3;
    public static final int RESET_LAYOUT = 4;
    public static final int SELECT_SECTOR = 5;
    public static final int REMOVE_SECTOR = 6;
    public static final int RENAME_SECTOR = 7;
    public static final int DISPLAY_PAGE = 8;
    public static final int RENAME_DISPLAY = 9;
    public static final int SELECT_DISPLAY_SECTOR = 10;
    public static final int UNLINK_DISPLAY = 11;
    public static final int FREQUENCIES = 12;

    /**
     * edit is true for a console or display only when the viewer's UUID matches placedBy. It is
     * always true for a terminal and always false for a portable.
     */
    public final int mode;
    public final boolean edit;
    /**
     * Public fields mirrored to the client. The server fills them in broadcastChanges and the
     * client overwrites them in receive.
     */
    public String sector;
    public List<String> sectors = List.of();
    public NetworkView view = NetworkView.EMPTY;
    public int displayPage;
    public String displayName = "";
    public String displayStatus = "";
    public List<SupervisionData.LinkedDisplay> linkedDisplays = List.of();
    /**
     * Holds a portable console waiting to be paired. removed hands its contents back to the
     * player.
     */
    private final SimpleContainer pairing = new SimpleContainer(1);
    private final Player viewer;
    private final SupervisionConsoleEntity console;
    private final AccessTerminalEntity terminal;
    private final InteractionHand hand;
    private final ItemStack portable;
    /**
     * Last values sent to the client. A null sent lets the throttle pass and makes the change
     * check fail, so a snapshot always goes out.
     */
    private NetworkView sent;
    private String sentSector;
    private List<String> sentSectors = List.of();
    /**
     * Starts at -1 so it differs from the initial page 0.
     */
    private int sentDisplayPage = -1;
    private String sentDisplayName = "";
    private String sentDisplayStatus = "";
    private List<SupervisionData.LinkedDisplay> sentDisplays = List.of();
    /**
     * Portable mode only: the sector the viewer picked with SELECT_SECTOR. Null means the linked
     * console's own sector is used.
     */
    private String portableSector;
    /**
     * Client side: set from a snapshot's renamedFrom value and cleared by consumeSectorRename.
     */
    private String previousName = "";
    private String replacementName = "";
    /**
     * Server side: the old sector name to report once in the next snapshot.
     */
    private String renameNotice = "";
    /**
     * MIN_VALUE keeps the first tick from matching lastUpdate. The -1 revision makes the first
     * poll count as a traffic change.
     */
    private long lastUpdate = Long.MIN_VALUE;
    private long trafficRevision = -1L;

    /**
     * Reads the three values that open's buffer writer writes, in the same order and under the
     * same 24-character limit. Console, terminal and portable are absent on the client, so
     * client-side code must not touch them.
     */
    public SupervisionMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, buffer.readByte(), buffer.readBoolean(), buffer.readUtf(24), null, null, null, ItemStack.EMPTY);
    }

    private SupervisionMenu(int id, Inventory inventory, int mode, boolean edit, String sector, SupervisionConsoleEntity console, AccessTerminalEntity terminal, InteractionHand hand, ItemStack portable) {
        super(SupervisionContent.MENU, id);
        this.mode = mode; this.edit = edit; this.sector = sector; viewer = inventory.player; this.console = console; this.terminal = terminal; this.hand = hand; this.portable = portable;
        // Slot order: index 0 is the pairing slot, 1 to 27 are main inventory slots 9 to 35, and
        // 28 to 36 are the hotbar slots 0 to 8. layoutSlots and quickMoveStack depend on this
        // order.
        if (mode == WORLD && edit) {
            addSlot(pairingSlot(316, 184));
            // Example: row 1, col 2 maps to inventory slot 20, drawn at x 127, y 227.
            for (int row = 0; row < 3; ++row) for (int col = 0; col < 9; ++col) addSlot(new Slot(inventory, 9 + row * 9 + col, 91 + col * 18, 209 + row * 18));
            for (int col = 0; col < 9; ++col) addSlot(new Slot(inventory, col, 91 + col * 18, 267));
        }
    }

    /**
     * Accepts only portable console items, one at a time. The client rebuilds it in layoutSlots
     * with new coordinates.
     */
    private Slot pairingSlot(int x, int y) {
        return new Slot(pairing, 0, x, y) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof PortableConsoleItem; }
            @Override public int getMaxStackSize() { return 1; }
        };
    }

    // Client side: rebuilds the slots at positions computed by the screen layout.
    public void layoutSlots(int width, int inventoryY, int pairingX, int pairingY) {
        // Runs on the client only, and only where slots exist.
        if (!viewer.level().isClientSide() || mode != WORLD || !edit) return;
        // Centres the nine-column grid, 9×18 less 2 = 160 pixels wide. For example, a width of 400
        // gives start 120.
        int start = (width - 160) / 2;
        for (int index = 0; index < slots.size(); ++index) {
            // offset counts from the first inventory slot. Offsets 0 to 26 fill three rows, and 27
            // to 35 form the hotbar 58 pixels below inventoryY. For example, offset 30 sits at
            // start+54, inventoryY+58.
            Slot current = slots.get(index); int offset = index - 1;
            Slot repositioned = index == 0 ? pairingSlot(pairingX, pairingY)
                    : new Slot(viewer.getInventory(), current.getContainerSlot(), start + offset % 9 * 18, inventoryY + (offset < 27 ? offset / 9 * 18 : 58));
            // Slot coordinates are final, so each slot is replaced rather than moved. Copying
            // index keeps slot numbering in step with the server.
            repositioned.index = current.index; slots.set(index, repositioned);
        }
    }

    /**
     * The server builds the menu with live references, and the client rebuilds it from mode, edit
     * and name. The title key is terminal_settings, display_title, or title for world and
     * portable.
     */
    private static void open(ServerPlayer player, int mode, boolean edit, String name, SupervisionConsoleEntity console, AccessTerminalEntity terminal, InteractionHand hand, ItemStack portable) {
        player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new SupervisionMenu(id, inventory, mode, edit, name, console, terminal, hand, portable),
                Component.translatable("gui.industrial_facilities.supervision." + (mode == TERMINAL ? "terminal_settings" : mode == DISPLAY ? "display_title" : "title"))),
                (RegistryFriendlyByteBuf buffer) -> { buffer.writeByte(mode); buffer.writeBoolean(edit); buffer.writeUtf(name, 24); });
    }
    /**
     * Only the placer gets edit rights.
     */
    static void openConsole(ServerPlayer player, SupervisionConsoleEntity console) { open(player, WORLD, player.getUUID().equals(console.placedBy), console.sector(), console, null, null, ItemStack.EMPTY); }
    static void openDisplay(ServerPlayer player, SupervisionConsoleEntity display) {
        open(player, DISPLAY, player.getUUID().equals(display.placedBy), display.sector(), display, null, null, ItemStack.EMPTY);
    }
    /**
     * Opens nothing unless the item resolves to a console. The portable view never edits.
     */
    static void openPortable(ServerPlayer player, ItemStack stack, InteractionHand hand) { var ref = PortableConsoleItem.resolve(player, stack); if (ref != null) open(player, PORTABLE, false, ref.console().sector().name(), null, null, hand, stack); }
    static void openTerminal(ServerPlayer player, AccessTerminalEntity terminal, ItemStack portable) {
        // Uses the sector assigned to the terminal. When that is empty and the held portable
        // resolves, its console's sector is prefilled. Terminals always open in edit mode.
        String sector = SupervisionData.get(player.serverLevel()).sector(terminal); var ref = PortableConsoleItem.resolve(player, portable);
        if (sector.isEmpty() && ref != null) sector = ref.console().sector().name(); open(player, TERMINAL, true, sector, null, terminal, null, ItemStack.EMPTY);
    }

    /**
     * The client always answers true. The server requires the same living, non-spectator viewer
     * plus a per-mode check, where 64 is a squared distance of 8 blocks.
     */
    @Override public boolean stillValid(Player player) {
        if (player.level().isClientSide()) return true;
        if (player != viewer || !player.isAlive() || player.isSpectator()) return false;
        // Compares by identity, so moving or swapping the held stack closes the menu.
        if (mode == PORTABLE) return player instanceof ServerPlayer server && player.getItemInHand(hand) == portable && PortableConsoleItem.resolve(server, portable) != null;
        // The terminal must be owned by the viewer, sit in the same level within 8 blocks, and
        // still be the entity at its position.
        if (mode == TERMINAL) return terminal != null && terminal.isOwner(player) && terminal.getLevel() == player.level()
                && player.distanceToSqr(terminal.getBlockPos().getCenter()) <= 64D && AccessTerminalEntity.resolve(player.level(), terminal.getBlockPos()) == terminal;
        // Console and display modes need an assembled console whose bounds are within 8 blocks and
        // which still resolves at its position.
        return console != null && console.getLevel() == player.level() && console.assembled() && console.bounds().distanceToSqr(player.position()) <= 64D
                && SupervisionConsoleEntity.resolve(player.level(), console.getBlockPos()) == console;
    }

    @Override public void broadcastChanges() {
        super.broadcastChanges();
        // Terminal menus get no periodic snapshots; only sectorRenamed sends them one.
        if (!(viewer instanceof ServerPlayer player) || mode == TERMINAL || !stillValid(player)) return;
        long now = player.serverLevel().getGameTime(), revision = SignalTraffic.revision(player.serverLevel());
        boolean trafficChanged = revision != trafficRevision;
        // Throttle snapshots: every 2 ticks while traffic changes, otherwise every 15 ticks.
        if (now == lastUpdate || sent != null && now - lastUpdate < (trafficChanged ? 2L : 15L)) return;
        lastUpdate = now; trafficRevision = revision;
        // The console recomputes only when traffic moved. The mode check matters because console
        // is null in portable mode.
        if (trafficChanged && (mode == WORLD || mode == DISPLAY)) console.update(player.serverLevel());
        if (mode == WORLD || mode == DISPLAY) {
            // Display mode mirrors page and name, and an editing world console mirrors its linked
            // displays. Other modes keep these at their defaults, so the comparison below sees no
            // change.
            if (mode == DISPLAY) { displayPage = console.page(); displayName = console.displayName(); }
            else if (edit) {
                ServerLevel level = player.serverLevel();
                linkedDisplays = SupervisionData.get(level).linkedDisplays(level, console.reference());
            }
            sector = console.sector(); sectors = console.sectors(); view = console.view();
        } else {
            // If the portable no longer resolves, nothing is sent this tick.
            var ref = PortableConsoleItem.resolve(player, portable); if (ref == null) return;
            SupervisionData.Console source = ref.console(); sectors = source.sectors();
            // A chosen sector that has been removed from the list falls back to the linked
            // console's sector.
            if (portableSector != null && !sectors.contains(portableSector)) portableSector = null;
            sector = portableSector == null ? source.sector().name() : portableSector;
            view = SupervisionData.get(ref.level()).view(ref.level(), source.showing(sector));
        }
        // Sends only when some mirrored value differs from the last snapshot.
        if (!view.equals(sent) || !sector.equals(sentSector) || !sectors.equals(sentSectors)
                || displayPage != sentDisplayPage || !displayName.equals(sentDisplayName)
                || !linkedDisplays.equals(sentDisplays) || !displayStatus.equals(sentDisplayStatus)) {
            sent = view; sentSector = sector; sentSectors = sectors; sentDisplayPage = displayPage;
            sentDisplayName = displayName; sentDisplays = linkedDisplays; sentDisplayStatus = displayStatus;
            // Mode-specific extras share the view's tag, and receive reads them back by the same
            // keys.
            CompoundTag snapshot = view.write(true);
            if (mode == DISPLAY) {
                snapshot.putInt("DisplayPage", displayPage); snapshot.putString("DisplayName", displayName);
            } else if (mode == WORLD && edit) {
                ListTag displays = new ListTag(); linkedDisplays.forEach(display -> displays.add(display.write()));
                snapshot.put("LinkedDisplays", displays); snapshot.putString("DisplayStatus", displayStatus);
            }
            PacketDistributor.sendToPlayer(player, new SupervisionPackets.Snapshot(containerId, sector, sectors, renameNotice, snapshot));
            // The rename notice travels in exactly one snapshot.
            renameNotice = "";
        }
    }

    public void receive(SupervisionPackets.Snapshot packet) {
        // Ignores packets meant for another open menu and packets without a view tag.
        if (containerId != packet.menu() || packet.view() == null) return;
        // A non-empty renamedFrom records the old and new names for consumeSectorRename.
        sector = packet.sector(); if (!packet.renamedFrom().isEmpty()) { previousName = packet.renamedFrom(); replacementName = sector; }
        sectors = List.copyOf(packet.sectors());
        if (mode == DISPLAY) { displayPage = packet.view().getInt("DisplayPage"); displayName = packet.view().getString("DisplayName"); }
        else if (mode == WORLD && edit) {
            // Rows lacking an Id UUID are dropped.
            linkedDisplays = packet.view().getList("LinkedDisplays", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast)
                    .filter(row -> row.hasUUID("Id")).map(SupervisionData.LinkedDisplay::read).toList();
            displayStatus = packet.view().getString("DisplayStatus");
        }
        view = NetworkView.read(packet.view());
    }

    /**
     * Returns true only if the last rename came from `previous` and the current sector still holds
     * the new name. Both fields are cleared either way, so a rename is reported at most once.
     * Example: after renaming A to B, consume("A") returns true while sector is B.
     */
    public boolean consumeSectorRename(String previous) {
        boolean renamed = previousName.equals(previous) && replacementName.equals(sector); replacementName = ""; previousName = ""; return renamed;
    }

    /**
     * Called on the server after a sector rename. Each mode reacts only if the renamed sector
     * belongs to the same owner and level as what this menu shows.
     */
    void sectorRenamed(ServerPlayer player, ServerLevel level, SupervisionData.Sector previous, SupervisionData.Sector next) {
        if (!stillValid(player)) return;
        if (mode == TERMINAL) {
            // A terminal only follows its own sector name.
            if (terminal.getLevel() != level || !previous.owner().equals(terminal.creator) || !sector.equals(previous.name())) return;
            sector = next.name();
            // Sends empty sectors and an empty view, with the old name as renamedFrom, so the
            // client can update its field.
            PacketDistributor.sendToPlayer(player, new SupervisionPackets.Snapshot(containerId, sector, List.of(), previous.name(), NetworkView.EMPTY.write(false)));
            return;
        }
        if (mode == PORTABLE) {
            var ref = PortableConsoleItem.resolve(player, portable);
            if (ref == null || ref.level() != level || !previous.owner().equals(ref.console().sector().owner())) return;
            // Only an explicit portable selection needs remapping. Otherwise the console's sector
            // is read fresh.
            if (previous.name().equals(portableSector)) portableSector = next.name();
        } else if (mode == DISPLAY) {
            // Reacts only if the display's source lives in this level and both share an owner,
            // then recomputes the display.
            if (!console.displaysSourceIn(level) || !previous.owner().equals(console.placedBy)) return; console.update(player.serverLevel());
        } else if (console.getLevel() != level || !previous.owner().equals(console.placedBy)) return;
        // The notice is set only when the sector on screen was the renamed one.
        if (sector.equals(previous.name())) renameNotice = previous.name();
        refreshView();
    }

    void apply(ServerPlayer player, SupervisionPackets.Action packet) {
        // Every request is dropped once the menu is no longer valid for the player.
        if (!stillValid(player)) return; int action = packet.kind(); String input = packet.name();
        // Display mode: only the placer may act here. Pages move by exactly one step, and only
        // FREQUENCIES falls through to the shared handling below.
        if (mode == DISPLAY) {
            if (!edit || !player.getUUID().equals(console.placedBy)) return;
            if (action == SELECT_SECTOR && console.selectSector(player.serverLevel(), input)) refreshView();
            else if (action == DISPLAY_PAGE && (packet.page() == -1 || packet.page() == 1)) { console.turnPage(packet.page()); refreshView(); }
            if (action != FREQUENCIES) return;
        }
        // Selecting a sector needs no edit right. Portable mode accepts only sectors its console
        // lists.
        if (action == SELECT_SECTOR) {
            if (mode == WORLD && console.selectSector(player.serverLevel(), input)) refreshView();
            else if (mode == PORTABLE) { var ref = PortableConsoleItem.resolve(player, portable); if (ref != null && ref.console().sectors().contains(input)) { portableSector = input; refreshView(); } }
            return;
        }
        // Everything below needs edit rights and is never allowed in portable mode.
        if (!edit || mode == PORTABLE) return;
        // Opens the frequency screen for the endpoint at the console block. If none resolves,
        // nothing happens.
        if (action == FREQUENCIES && (mode == WORLD || mode == DISPLAY)) {
            var endpoint = FrequencyEndpoint.resolve(player.serverLevel(), console.getBlockPos());
            if (endpoint != null) FrequencyMenu.openDevice(player, endpoint, console.getBlockPos()); return;
        }
        // Linked-display changes are allowed only from a world console, and only for its placer.
        if (action == RENAME_DISPLAY || action == SELECT_DISPLAY_SECTOR || action == UNLINK_DISPLAY) {
            if (mode == WORLD && player.getUUID().equals(console.placedBy)) editDisplay(player.serverLevel(), packet); return;
        }
        if (action == SAVE_SECTOR) {
            // A null from cleanSector means invalid input.
            String name = SupervisionData.cleanSector(input); if (name == null) { player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision.invalid_sector"), true); return; }
            // A terminal saves and closes. A console ignores an empty name.
            if (mode == TERMINAL) { SupervisionData.get(player.serverLevel()).assign(player.serverLevel(), terminal, name); player.closeContainer(); }
            else { if (name.isEmpty()) return; console.addSector(player.serverLevel(), name); refreshView(); }
            player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision.saved"), true);
        } else if (action == REMOVE_SECTOR && mode == WORLD) { console.removeSector(player.serverLevel(), input); refreshView(); }
        else if (action == RENAME_SECTOR && mode == WORLD) {
            // Rejects the request unless the client's sector matches the console's current one, so
            // stale requests are dropped.
            if (console.sector().isEmpty() || !console.sector().equals(packet.sector())) return; String name = SupervisionData.cleanSector(input);
            if (name == null || name.isEmpty()) { player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision.invalid_rename_sector"), true); return; }
            // Renaming to the same name does nothing. A false result from renameSector means the
            // name is taken.
            if (name.equals(console.sector())) return; ServerLevel level = player.serverLevel(); if (!SupervisionData.get(level).renameSector(level, console.reference().sector(), name)) {
                player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision.sector_name_in_use"), true); return;
            } player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision.sector_renamed", name), true);
        } else if (action == PAIR && mode == WORLD && !console.sector().isEmpty()) {
            ItemStack stack = pairing.getItem(0);
            if (stack.getItem() instanceof PortableConsoleItem && stack.getCount() == 1) {
                PortableConsoleItem.pair(stack, player.serverLevel(), console.reference()); pairing.setChanged();
                // broadcastChanges is called so the slot change reaches the client at once.
                player.displayClientMessage(Component.translatable("gui.industrial_facilities.supervision.paired_to", console.sector()), true); broadcastChanges();
            }
        } else if (mode == WORLD && console.sector().equals(packet.sector()) && !console.sector().isEmpty()) editGraph(player, packet);
    }

    /**
     * Status starts as display_link_missing and changes only when the id names a display linked to
     * this console.
     */
    private void editDisplay(ServerLevel level, SupervisionPackets.Action packet) {
        SupervisionData data = SupervisionData.get(level); UUID id = packet.node();
        SupervisionData.Display link = id == null ? null : data.display(id); displayStatus = "display_link_missing";
        if (link != null && link.source().equals(console.consoleId)) {
            SupervisionConsoleEntity target = SupervisionData.loadedDisplay(level, id, link);
            switch (packet.kind()) {
                case RENAME_DISPLAY -> displayStatus = data.renameDisplay(id, packet.name()) ? "display_saved" : "display_invalid_name";
                case SELECT_DISPLAY_SECTOR -> displayStatus = data.selectDisplaySector(id, packet.sector()) ? "display_saved" : "display_invalid_sector";
                // A loaded display cannot be unlinked and is reported back online. Otherwise a
                // manual or legacy link is removed, and any other link reports
                // display_remove_chip.
                case UNLINK_DISPLAY -> {
                    if (target != null) displayStatus = "display_back_online";
                    else if (link.manual() || FrequencyNetwork.get(level).legacy(console.consoleId, id)) { data.removeDisplay(id); displayStatus = "display_unlinked"; }
                    else displayStatus = "display_remove_chip";
                }
                default -> {}
            }
            // After a successful rename or sector change, a loaded display redraws straight away.
            if (target != null && displayStatus.equals("display_saved")) target.update((ServerLevel)target.getLevel());
        }
        // Refreshes even on failure so the status string reaches the client.
        refreshView();
    }

    /**
     * Handles RESET_LAYOUT, RENAME and POSITION. The node must exist in the current view.
     */
    private void editGraph(ServerPlayer player, SupervisionPackets.Action packet) {
        ServerLevel level = player.serverLevel(); SupervisionData data = SupervisionData.get(level); SupervisionData.Console ref = console.reference();
        if (packet.kind() == RESET_LAYOUT) data.resetLayout(ref);
        else {
            if (packet.kind() != RENAME && packet.kind() != POSITION) return;
            NetworkView current = data.view(level, ref); NetworkView.Node node = current.nodes().stream().filter(n -> n.id().equals(packet.node())).findFirst().orElse(null);
            if (node == null) return;
            if (packet.kind() == RENAME) { if (!data.rename(ref.sector(), node, packet.name())) return; }
            else {
                // The page must lie between 0 and pageCount, and at most min(node count, 4096).
                // With 3 nodes, page 4 is rejected.
                int page = packet.page(); if (page < 0 || page > GraphLayout.pageCount(current) || page > Math.min(current.nodes().size(), 4096)) return;
                data.place(ref, node.id(), GraphLayout.Placement.within(current.canvas(), page, packet.x(), packet.y()));
            }
        }
        // The console recomputes before the snapshot so the client sees the edit.
        console.update(level); refreshView();
    }

    void editRoute(ServerPlayer player, SupervisionPackets.EditRoute packet) {
        // Also caps the route's point count at GraphRoutes.MAX_POINTS.
        if (!canEditGraph(player, packet.sector(), packet.page()) || !packet.key().valid() || packet.points().size() > GraphRoutes.MAX_POINTS) return;
        ServerLevel level = player.serverLevel(); SupervisionData data = SupervisionData.get(level); SupervisionData.Console ref = console.reference();
        GraphLayout.Page page = GraphLayout.page(data.view(level, ref), packet.page());
        // The resolved page must be the requested one and contain the route key.
        if (page.index() != packet.page() || !page.contains(packet.key())) return;
        data.placeRoute(ref, packet.key(), packet.points()); console.update(level); refreshView();
    }

    void editSocket(ServerPlayer player, SupervisionPackets.EditSocket packet) {
        // The same placer, sector and page checks as editRoute, without a point limit.
        if (!canEditGraph(player, packet.sector(), packet.page()) || !packet.key().valid()) return;
        ServerLevel level = player.serverLevel(); SupervisionData data = SupervisionData.get(level); SupervisionData.Console ref = console.reference();
        GraphLayout.Page page = GraphLayout.page(data.view(level, ref), packet.page());
        // The resolved page must be the requested one and contain the socket's key.
        if (page.index() != packet.page() || !page.contains(packet.key())) return;
        data.placeSocket(ref, packet.key(), packet.socket()); console.update(level); refreshView();
    }

    private boolean canEditGraph(ServerPlayer player, String sector, int page) {
        // Graph edits require the placer of a world console, the matching sector and a page from 0
        // to 4096.
        return mode == WORLD && edit && stillValid(player) && player.getUUID().equals(console.placedBy) && sector.equals(console.sector()) && page >= 0 && page <= 4096;
    }

    void joinRoutes(ServerPlayer player, SupervisionPackets.JoinRoutes packet) {
        if (!canEditGraph(player, packet.sector(), packet.page()) || !packet.child().valid()) return;
        ServerLevel level = player.serverLevel(); SupervisionData data = SupervisionData.get(level); SupervisionData.Console ref = console.reference();
        NetworkView view = data.view(level, ref); GraphLayout.Page page = GraphLayout.page(view, packet.page());
        if (page.index() != packet.page() || !page.contains(packet.child())) return;
        // A null parent passes straight to joinRoutes. Otherwise the parent must be on the same
        // page and allowed by GraphRoutes.canJoin.
        if (packet.parent() != null && (!page.contains(packet.parent()) || !GraphRoutes.canJoin(packet.child(), packet.parent(), view.joins()))) return;
        data.joinRoutes(ref, packet.child(), packet.parent()); console.update(level); refreshView();
    }

    /**
     * Clearing lastUpdate and sent bypasses both the throttle and the change check, so a snapshot
     * goes out immediately.
     */
    private void refreshView() { lastUpdate = Long.MIN_VALUE; sent = null; broadcastChanges(); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click works only in an editing world menu.
        if (!edit || mode != WORLD || !stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index); ItemStack stack = slot.getItem(), before = stack.copy();
        // From the pairing slot, the item goes to inventory slots, filling from the end. From the
        // inventory, it goes to the pairing slot, which holds one portable console at most.
        if (stack.isEmpty() || !(index == 0 ? moveItemStackTo(stack, 1, slots.size(), true) : moveItemStackTo(stack, 0, 1, false)))
            return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Returns the stack as it was before the move.
        slot.onTake(player, stack); return before;
    }

    /**
     * On the server, any item left in the pairing slot goes back to the player.
     */
    @Override public void removed(Player player) { super.removed(player); if (!player.level().isClientSide) clearContainer(player, pairing); }
}
