/*
 * Runs one container menu for access readers, badge encoders, button and lockdown control
 * terminals, and industrial doors. The mode is fixed when the menu is built. On the server the
 * menu is built from the entity. On the client it is built from the buffer that writeOpening
 * fills. On each server broadcastChanges, refresh copies entity values into the public fields, and
 * the fields are sent as one State record, only when it differs from the last one sent. The
 * client's receive applies that record. Encoder mode adds real slots split over two tabs chosen by
 * the synced encoderTab value, and apply turns action codes into entity or badge changes whose
 * outcome lands in status.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ControlTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalDevices;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.frequency.FrequencyContent;
import fr.calvotia.industrialfacilities.frequency.FrequencyEncoding;
import fr.calvotia.industrialfacilities.frequency.FrequencyNames;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class AccessMenu extends AbstractContainerMenu {
    /**
     * Menu modes; terminalMode picks one of READER, ENCODER, BUTTON or LOCKDOWN for a terminal,
     * and the buffer constructor rejects any value outside 0 to 4.
     */
    public static final int READER = 0, ENCODER = 1, DOOR = 2, BUTTON = 3, LOCKDOWN = 4;
    /**
     * Action codes for apply; each mode honours only its own subset and silently ignores the rest.
     */
    public static final int SET_LEVEL = 0, CLEAR_LINKS = 1, ADD_CODE = 2, REMOVE_CODE = 3, CLEAR_BADGE = 4;
    public static final int MASTER = 5, LIMIT = 6, REDSTONE = 7, RENAME = 8, SET_BANK_SHARING = 9;
    public static final int CAMERA_AUTOMATION = 10;
    public static final int HALF_OPENING = 11, IRIS_OPENING = 12;
    public static final int BUTTON_SECONDS = 13;
    public static final int FORCED_CLOSING = 14;
    public static final int OPEN_SECONDS = 15;
    public static final int BADGES_TAB = 0, FREQUENCIES_TAB = 1;
    /**
     * Encoder slot indices: 0 is the badge slot, 1 to 27 the main inventory, 28 to 36 the hotbar,
     * and 37 to 39 the three chip slots, with 37 being the blank chip slot.
     */
    private static final int INVENTORY_START = 1, HOTBAR_START = 28;
    public static final int FREQUENCY_START = 37;

    public final Inventory inventory;
    public final BlockPos position;
    public final int mode;
    public final String creator;
    public final SimpleContainer input = new SimpleContainer(1);
    /**
     * status holds a translation key or a message returned by a service; an empty string shows
     * nothing.
     */
    public String code = "", status = "";
    public int accessLevel = 1, links;
    public List<TerminalDevices.Link> deviceLinks = List.of();
    public boolean editable, allowRedstone, secured, allowCameraAutomation, meshDoor, halfOpening;
    /**
     * Stays -1 unless the door is iris style.
     */
    public int irisOpeningPercent = -1;
    /**
     * Data slots are synced by the vanilla container mechanism, and only the one matching the mode
     * is registered.
     */
    public final DataSlot buttonSeconds = DataSlot.standalone(), openSeconds = DataSlot.standalone();
    private final DataSlot forcedClosing = DataSlot.standalone(), encoderTab = DataSlot.standalone();
    private SimpleContainer chips;
    private FrequencyContent.CatalogWindow catalogue;
    /**
     * A revision of -1 means no catalogue was sent yet; broadcastChanges resends whenever the
     * stored revision differs from the current one.
     */
    private int catalogueOffset; private long catalogueRevision = -1;
    private final AccessTerminalEntity terminal;
    private final IndustrialDoorEntity door;
    /**
     * Null on the client; on the server stillValid compares it with the entity's id, so a
     * different entity that later sits at the same position closes the menu.
     */
    private final UUID instanceId;
    /**
     * Starts null, so the first server broadcast always sends a State.
     */
    private AccessMessages.State lastState;

    /**
     * Server side for terminals; refresh fills the fields before the first sync.
     */
    public AccessMenu(int id, Inventory inventory, AccessTerminalEntity terminal) {
        super(AccessMenus.TYPE, id); this.inventory = inventory; this.terminal = terminal; this.door = null;
        this.position = terminal.getBlockPos(); this.mode = terminalMode(terminal); this.instanceId = terminal.instanceId;
        this.creator = terminal.creator == null ? "" : terminal.creator.toString(); code = terminal.code(); setupSlots(); refresh();
    }
    public AccessMenu(int id, Inventory inventory, IndustrialDoorEntity door) {
        super(AccessMenus.TYPE, id); this.inventory = inventory; this.door = door; this.terminal = null; this.position = door.getBlockPos();
        this.mode = DOOR; this.instanceId = door.doorInstanceId; this.creator = ""; setupSlots(); refresh();
    }
    /**
     * Client side: reads mode, position, creator and code in the order writeOpening writes them,
     * with the same length caps. No refresh runs here, so the fields wait for receive.
     */
    public AccessMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        super(AccessMenus.TYPE, id); this.inventory = inventory; this.terminal = null; this.door = null; this.instanceId = null;
        mode = buffer.readVarInt(); if (mode < 0 || mode > LOCKDOWN) throw new IllegalArgumentException("Invalid access menu mode");
        position = buffer.readBlockPos(); creator = buffer.readUtf(36); code = buffer.readUtf(64); setupSlots();
    }
    public static void writeOpening(FriendlyByteBuf buffer, AccessTerminalEntity terminal) {
        buffer.writeVarInt(terminalMode(terminal)); buffer.writeBlockPos(terminal.getBlockPos());
        buffer.writeUtf(terminal.creator == null ? "" : terminal.creator.toString(), 36); buffer.writeUtf(terminal.code(), 64);
    }
    /**
     * A door writes empty creator and code strings so the client reads the same layout as for
     * terminals.
     */
    public static void writeOpening(FriendlyByteBuf buffer, IndustrialDoorEntity door) { buffer.writeVarInt(DOOR); buffer.writeBlockPos(door.getBlockPos()); buffer.writeUtf("", 36); buffer.writeUtf("", 64); }
    public static boolean badge(ItemStack stack) {
        return stack.is(IndustrialFacilitiesModItems.ACCESS_BADGE_BLANK.get()) || stack.is(IndustrialFacilitiesModItems.ACCESS_BADGE_ENCODED.get())
                || stack.is(IndustrialFacilitiesModItems.ACCESS_BADGE_MASTER.get()) || stack.is(IndustrialFacilitiesModItems.ACCESS_BADGE_LIMITED.get());
    }
    public static boolean renameable(ItemStack stack) { return AccessBadges.renameable(stack); }
    /**
     * Control terminals map to LOCKDOWN or BUTTON by their lockdown flag, and other terminals map
     * to ENCODER or READER by their encoder flag.
     */
    private static int terminalMode(AccessTerminalEntity terminal) {
        if (terminal instanceof ControlTerminalEntity control) return control.lockdown() ? LOCKDOWN : BUTTON;
        return terminal.encoder ? ENCODER : READER;
    }

    // Encoder layout: badge slot, player inventory, hotbar, then the three frequency chip slots.
    private void setupSlots() {
        // Both constructors run this with the same mode, so data slots and slots are registered in
        // the same order on both sides, which container sync relies on.
        if (mode == BUTTON) addDataSlot(buttonSeconds); if (mode == READER) addDataSlot(openSeconds); if (mode == DOOR) addDataSlot(forcedClosing);
        if (mode != ENCODER) return;
        addDataSlot(encoderTab);
        chips = new SimpleContainer(3);
        // These coordinates are initial ones; layoutEncoderSlots moves the slots on the client,
        // and the chip slots sit at 0,0 until then.
        addSlot(badgeSlot(30, 228));
        // Inventory indices 9 to 35 fill menu slots 1 to 27 row by row.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, 9 + row * 9 + col, 89 + col * 18, 202 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 89 + col * 18, 260));
        // Chip container indices 0, 1 and 2 become menu slots 37, 38 and 39.
        for (int index = 0; index < 3; index++) addSlot(chipSlot(index, 0, 0));
    }

    /**
     * Active only on the badges tab, holds one item, and refuses items the blank chip slot accepts
     * so those go to the frequency tab.
     */
    private Slot badgeSlot(int x, int y) { return new Slot(input, 0, x, y) {
        @Override public boolean isActive() { return !frequencyTab(); }
        @Override public boolean mayPlace(ItemStack stack) {
            return isActive() && renameable(stack) && !FrequencyEncoding.accepts(0, stack);
        }
        @Override public boolean mayPickup(Player player) { return isActive(); }
        @Override public int getMaxStackSize() { return 1; }
    }; }

    private Slot chipSlot(int chipIndex, int x, int y) { return new Slot(chips, chipIndex, x, y) {
        @Override public boolean isActive() { return frequencyTab(); }
        @Override public boolean mayPlace(ItemStack stack) { return isActive() && FrequencyEncoding.accepts(chipIndex, stack); }
        @Override public boolean mayPickup(Player player) { return isActive(); }
        // Chip index 1 holds a single item; the other chip slots keep the default limit.
        @Override public int getMaxStackSize() { return chipIndex == 1 ? 1 : super.getMaxStackSize(); }
    }; }

    public boolean frequencyTab() { return encoderTab.get() == FREQUENCIES_TAB; }
    /**
     * Server handler for menu button ids; only the two tab ids in encoder mode are accepted, and
     * broadcastChanges pushes the new encoderTab value to the client.
     */
    @Override public boolean clickMenuButton(Player player, int tab) {
        if (mode == ENCODER && (tab == BADGES_TAB || tab == FREQUENCIES_TAB) && player.containerMenu == this && stillValid(player)) {
            selectEncoderTab(player, tab); broadcastChanges(); return true;
        }
        return false;
    }
    private void selectEncoderTab(Player player, int tab) {
        // Runs on the server only on the first switch to the frequency tab, while no catalogue has
        // been sent yet.
        if (tab == FREQUENCIES_TAB && catalogue == null && player instanceof ServerPlayer server)
            FrequencyNames.get(server.serverLevel().getServer()).recoverPrivate(server);
        // Frequency status keys are cleared when returning to badges so they don't show on the
        // wrong tab.
        if (tab == BADGES_TAB && status.startsWith("gui.industrial_facilities.frequency.")) status = "";
        encoderTab.set(tab);
    }
    /**
     * Does nothing if the blank chip slot is already filled. The tab is switched before safeInsert
     * because the chip slot's mayPlace requires it to be active, which needs the frequency tab.
     */
    void insertHeldBlank(ServerPlayer player, InteractionHand hand) {
        if (mode != ENCODER || player.containerMenu != this || !stillValid(player) || getSlot(FREQUENCY_START).hasItem()) return;
        ItemStack held = player.getItemInHand(hand);
        if (!FrequencyEncoding.accepts(0, held)) return;
        selectEncoderTab(player, FREQUENCIES_TAB); getSlot(FREQUENCY_START).safeInsert(held); player.getInventory().setChanged(); broadcastChanges();
    }
    public void encodeFrequency(ServerPlayer player, FrequencyContent.Encode packet) {
        if (mode != ENCODER || !frequencyTab() || player.containerMenu != this || !stillValid(player)) return;
        String result = FrequencyEncoding.encode(player, chips, packet);
        // An empty result clears status; anything else becomes a key under the frequency prefix.
        status = result.isEmpty() ? "" : "gui.industrial_facilities.frequency." + result; broadcastChanges();
    }
    public FrequencyContent.CatalogWindow catalogue() { return catalogue; }
    /**
     * Client side; a window addressed to another menu id is dropped.
     */
    public void receiveCatalogue(FrequencyContent.CatalogWindow packet) { if (mode == ENCODER && packet.menu() == containerId) catalogue = packet; }
    /**
     * The offset must fall inside the total of the catalogue last sent; anything else is ignored.
     */
    public void browseCatalogue(ServerPlayer player, int offset) {
        if (!frequencyTab() || !stillValid(player) || catalogue == null || offset < 0 || offset >= catalogue.total()) return;
        catalogueOffset = offset; sendCatalogue(player, FrequencyNames.get(player.serverLevel().getServer()));
    }
    public void editCatalogue(ServerPlayer player, FrequencyContent.EditCatalogue packet) {
        if (!frequencyTab() || !stillValid(player)) return;
        FrequencyNames.get(player.serverLevel().getServer()).editCatalogue(player, packet); broadcastChanges();
    }
    /**
     * Fetches with the current offset, then clamps the stored offset for later fetches: with total
     * 10 and offset 12 it becomes 9, and with total 0 it becomes 0.
     */
    private void sendCatalogue(ServerPlayer player, FrequencyNames names) {
        catalogue = names.catalogue(player.getUUID(), containerId, catalogueOffset);
        catalogueOffset = Math.clamp(catalogueOffset, 0, Math.max(0, catalogue.total() - 1));
        catalogueRevision = names.revision(); PacketDistributor.sendToPlayer(player, catalogue);
    }
    public boolean forcedClosing() { return forcedClosing.get() != 0; }
    // Client only: replaces the encoder slots with copies placed at the screen's layout positions.
    public void layoutEncoderSlots(int badgeX, int invX, int invY, int[] chipX, int chipY) {
        // Only the client moves slots, and only for the encoder.
        if (!inventory.player.level().isClientSide() || mode != ENCODER) return;
        for (int index = 0; index < slots.size(); index++) {
            Slot old = slots.get(index); Slot updated;
            // Each slot is replaced because slot coordinates are final; the badge slot goes 27
            // pixels below the inventory top.
            if (index == 0) updated = badgeSlot(badgeX, invY + 27);
            else if (index < HOTBAR_START) { int offset = index - INVENTORY_START;
                updated = new Slot(inventory, old.getContainerSlot(), invX + offset % 9 * 18, invY + offset / 9 * 18); }
            else if (index < FREQUENCY_START) updated = new Slot(inventory, old.getContainerSlot(), invX + (index - HOTBAR_START) * 18, invY + 58);
            else updated = chipSlot(index - FREQUENCY_START, chipX[index - FREQUENCY_START], chipY);
            // Copying the index keeps each replacement slot at the same menu index the server
            // uses.
            updated.index = old.index; slots.set(index, updated);
        }
    }

    @Override public void clicked(int index, int button, ClickType type, Player player) {
        // A blank chip dropped on the badge slot switches to the frequency tab and goes into the blank chip slot.
        if (mode == ENCODER && !frequencyTab() && index == 0 && type == ClickType.PICKUP
                && FrequencyEncoding.accepts(0, getCarried()) && stillValid(player)) {
            Slot blank = getSlot(FREQUENCY_START);
            // Ignore the click when the blank chip slot cannot take the carried stack.
            if (blank.hasItem() && (!ItemStack.isSameItemSameComponents(blank.getItem(), getCarried())
                    || blank.getItem().getCount() >= blank.getMaxStackSize(getCarried()))) return;
            // Switching first makes the blank chip slot active, so the redirected super.clicked
            // can place the stack there.
            selectEncoderTab(player, FREQUENCIES_TAB);
            super.clicked(FREQUENCY_START, button, type, player);
            return;
        }
        // Clicks on slots of the hidden tab are rejected.
        if (index >= 0 && index < slots.size() && !slots.get(index).isActive()) return;
        super.clicked(index, button, type, player);
    }

    /**
     * Double-click gathering skips slots of the hidden tab.
     */
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.isActive() && super.canTakeItemForPickAll(stack, slot); }
    @Override public boolean stillValid(Player player) {
        // The client always answers true; the server makes every decision.
        if (player.level().isClientSide()) return true;
        // 64 is the squared distance, so the player must stay within 8 blocks of the block centre.
        if (player != inventory.player || !player.isAlive() || !player.level().hasChunkAt(position) || player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) > 64) return false;
        if (mode == DOOR) {
            // The door must still be the same live entity at the position, with a positive size
            // and an unchanged instance id.
            return door != null && !door.isRemoved() && door.size > 0 && player.level().getBlockEntity(position) == door
                    && Objects.equals(instanceId, door.doorInstanceId);
        }
        // A terminal that is locked down also closes the menu.
        return terminal != null && !terminal.isRemoved() && !terminal.isLockedDown() && AccessTerminalEntity.resolve(player.level(), position) == terminal
                && Objects.equals(instanceId, terminal.instanceId);
    }

    /**
     * Pulls current entity values; fields that don't apply to this entity keep their defaults.
     */
    private void refresh() {
        if (terminal != null) {
            code = terminal.code(); accessLevel = terminal.accessLevel; links = terminal.linkedCount(); editable = terminal.isOwner(inventory.player);
        } else if (door != null) {
            allowRedstone = door.allowLinkedRedstone; allowCameraAutomation = door.allowCameraAutomation; forcedClosing.set(door.forcedClosing ? 1 : 0);
            editable = AccessDoorService.canConfigure(inventory.player, door); secured = AccessDoorService.isSecured(door);
            meshDoor = door.style() == IndustrialDoorStyle.MESH;
            halfOpening = meshDoor && door.halfOpening; irisOpeningPercent = door.style() == IndustrialDoorStyle.IRIS ? door.irisOpeningPercent : -1;
        }
        if (mode == BUTTON && terminal instanceof ControlTerminalEntity control) buttonSeconds.set(control.seconds());
        if (mode == READER && terminal != null) openSeconds.set(terminal.openSeconds());
    }
    @Override public void broadcastChanges() {
        // Refreshing before super.broadcastChanges puts new values into the data slots before they
        // are synced.
        if (inventory.player instanceof ServerPlayer) refresh();
        super.broadcastChanges();
        if (inventory.player instanceof ServerPlayer server) {
            AccessMessages.State current = new AccessMessages.State(containerId, code, accessLevel, links,
                    editable, allowRedstone, secured, allowCameraAutomation, meshDoor, halfOpening, irisOpeningPercent, status);
            // State is a record, so equals compares every field and an unchanged menu sends
            // nothing.
            if (!current.equals(lastState)) { lastState = current; PacketDistributor.sendToPlayer(server, current); }
            if (frequencyTab() && stillValid(server)) {
                FrequencyNames names = FrequencyNames.get(server.serverLevel().getServer());
                if (catalogue == null || catalogueRevision != names.revision()) sendCatalogue(server, names);
            }
            // The device list is recomputed on every broadcast and only sent when it changed.
            if (showsDevices() && editable && stillValid(server)) {
                List<TerminalDevices.Link> devices = TerminalDevices.links(server.serverLevel(), terminal);
                if (!devices.equals(deviceLinks)) { deviceLinks = devices;
                    PacketDistributor.sendToPlayer(server, new AccessMessages.DeviceList(containerId, devices)); }
            }
        }
    }
    public boolean showsDevices() { return mode == READER || mode == BUTTON || mode == LOCKDOWN; }
    void unlinkDevice(ServerPlayer player, AccessMessages.UnlinkDevice action) {
        // The status is whatever TerminalDevices.unlinkOffline returns, shown after the broadcast.
        if (!showsDevices() || terminal == null || !stillValid(player)) return;
        status = TerminalDevices.unlinkOffline(player, terminal, action.device(), action.position());
        broadcastChanges();
    }
    public void receive(AccessMessages.State state) {
        if (state.menuId() != containerId) return;
        // Client side; the level is clamped to 1 to 5 and the link count kept at zero or above.
        code = state.code(); accessLevel = Math.clamp(state.level(), 1, 5); links = Math.max(0, state.links()); editable = state.editable();
        allowRedstone = state.redstone(); secured = state.secured(); allowCameraAutomation = state.cameraAutomation(); status = state.status();
        meshDoor = state.meshDoor(); halfOpening = state.halfOpening(); irisOpeningPercent = state.irisOpeningPercent();
    }
    public void apply(Player player, int action, String enteredCode, int value) {
        // Server only; an entered code longer than 64 characters or null is ignored without a
        // status.
        if (player.level().isClientSide() || player.containerMenu != this || !stillValid(player) || enteredCode == null || enteredCode.length() > 64) return;
        boolean changed = false;
        if (mode == READER) {
            // An out-of-range level, such as 6, fails this test and falls through to the final
            // return, so no status is set.
            if (action == SET_LEVEL && value >= 1 && value <= 5) changed = terminal.setAccessLevel(player, value);
            else if (action == CLEAR_LINKS) changed = terminal.clearLinks(player);
            else if (action == OPEN_SECONDS) changed = terminal.setOpenSeconds(player, value);
            else return;
            status = changed ? "gui.industrial_facilities.access.saved" : "gui.industrial_facilities.access.denied";
        } else if (terminal instanceof ControlTerminalEntity control) {
            // BUTTON_SECONDS counts only in BUTTON mode; every other case, lockdown included,
            // supports just CLEAR_LINKS.
            if (action != BUTTON_SECONDS || mode != BUTTON) {
                if (action != CLEAR_LINKS) return;
                changed = control.clearLinks(player);
            } else changed = control.setSeconds(player, value);
            status = changed ? "gui.industrial_facilities.access.saved" : "gui.industrial_facilities.access.denied";
        } else if (mode == DOOR) {
            // Every door action except IRIS_OPENING needs 0 or 1; the iris value goes to the
            // service unchecked.
            if (action != IRIS_OPENING && (value != 0 && value != 1)) return;
            switch (action) {
                case REDSTONE -> changed = AccessDoorService.setAllowRedstone(player, door, value == 1);
                case FORCED_CLOSING -> changed = AccessDoorService.setForcedClosing(player, door, value == 1);
                case CAMERA_AUTOMATION -> changed = AccessDoorService.setAllowCameraAutomation(player, door, value == 1);
                case HALF_OPENING -> changed = AccessDoorService.setHalfOpening(player, door, value == 1);
                case IRIS_OPENING -> changed = AccessDoorService.setIrisOpening(player, door, value);
                default -> { return; }
            }
            status = changed ? "gui.industrial_facilities.access.saved" : "gui.industrial_facilities.access.denied";
        } else if (frequencyTab()) return;
        else {
            ItemStack stack = input.getItem(0);
            // The badge slot must hold exactly one renameable item.
            if (!renameable(stack) || stack.getCount() != 1) { status = "gui.industrial_facilities.access.insert_card"; broadcastChanges(); return; }
            // Renameable items that are not badges allow only RENAME.
            if (!badge(stack) && action != RENAME) { status = "gui.industrial_facilities.access.badge_required"; broadcastChanges(); return; }
            // A null result marks an unknown action or an out-of-range value.
            AccessBadges.Result result = switch (action) {
                case SET_BANK_SHARING -> value != 0 && value != 1 ? null : AccessBadges.setBankSharing(player, stack, value == 1);
                case ADD_CODE -> AccessBadges.encodeCode(player, stack, enteredCode.strip(), true);
                case REMOVE_CODE -> AccessBadges.encodeCode(player, stack, enteredCode.strip(), false);
                case CLEAR_BADGE -> AccessBadges.clear(player, stack);
                case MASTER -> value < 1 || value > 5 ? null : AccessBadges.encodeMaster(player, stack, value);
                case LIMIT -> value < 0 || value > AccessBadges.MAX_USES ? null : AccessBadges.setLimit(player, stack, value);
                case RENAME -> AccessBadges.rename(player, stack, enteredCode);
                default -> null;
            };
            if (result == null) return;
            status = result.message();
            if (result.ok()) {
                // Renaming keeps the stack as it is; other successful actions replace it with
                // AccessBadges.normalize.
                if (action != RENAME) input.setItem(0, AccessBadges.normalize(stack));
                input.setChanged();
            }
        }
        broadcastChanges();
    }

    /**
     * On the server the encoder's badge and chips go back to the player when the menu closes.
     */
    @Override public void removed(Player player) { super.removed(player); if (!player.level().isClientSide() && mode == ENCODER) { clearContainer(player, input); clearContainer(player, chips); } }
    /**
     * Shift-click routing: the badge and chip slots empty into inventory and hotbar, last slot
     * first. A blank chip switches to the frequency tab and goes to slot 37, and a renameable item
     * goes to the badge slot on the badges tab. A chip accepted at index 1 goes to slot 38 on the
     * frequency tab. Anything else moves between inventory and hotbar. Slot 39 is never a target,
     * and returning EMPTY ends the vanilla repeat loop when nothing moved.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (mode != ENCODER || index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem() || !slot.isActive()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        if (index == 0 || index >= FREQUENCY_START) {
            if (!moveItemStackTo(stack, INVENTORY_START, FREQUENCY_START, true)) return ItemStack.EMPTY;
        } else if (FrequencyEncoding.accepts(0, stack)) {
            selectEncoderTab(player, FREQUENCIES_TAB);
            if (!moveItemStackTo(stack, FREQUENCY_START, FREQUENCY_START + 1, false)) return ItemStack.EMPTY;
        } else if (!frequencyTab() && renameable(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (frequencyTab() && FrequencyEncoding.accepts(1, stack)) {
            if (!moveItemStackTo(stack, FREQUENCY_START + 1, FREQUENCY_START + 2, false)) return ItemStack.EMPTY;
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, FREQUENCY_START, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, stack); return original;
    }
}
