/*
 * Client screen for one camera menu that works in one of two modes, chosen from menu.mode. In
 * camera mode it shows a settings form for range, yaw, pitch, sweep, stages, halo and the alert
 * and reset delays, with a top-down preview of the field of view. In program mode it is a block
 * editor over an NBT program: a palette of tokens on the left and a canvas of rows on the right.
 * Every edit changes the local draft in place, with remember() called before the change and
 * changed() after it. Paths such as "Events/0/Body/2/Condition" address nodes in the draft, and
 * rebuildRows flattens the draft into canvas rows. Each tick, sync() compares the menu's revision,
 * request and response counters with what the screen last saw, so it replaces local edits only
 * once they are saved or dropped.
 */
package fr.calvotia.industrialfacilities.camera.client;

import fr.calvotia.industrialfacilities.camera.ui.CameraMenu;
import fr.calvotia.industrialfacilities.camera.ui.CameraMessages;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.security.CameraProgram;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The fields split into program-editor state and camera-settings state. Only the group that
 * matches menu.mode is built and read, because init, rebuildControls, renderBg and renderLabels
 * all branch on that mode.
 */
public class CameraScreen extends AbstractContainerScreen<CameraMenu> {
    /**
     * ROW is the pixel height shared by palette, canvas, popup and item-picker rows. Every hit
     * test turns a mouse y into an index by dividing the scrolled offset by it.
     */
    private static final int TEXT = 0xE7E6ED, MUTED = 0xA8A6B5, PURPLE = 0xC3A0ED, ROW = 20;
    private static final int UNLINK_WIDTH = 64;
    /**
     * Stands in as the id passed to linkName when an event or action has no Camera or Target UUID,
     * so the lookup always gets a non-null id.
     */
    private static final UUID NONE = new UUID(0L, 0L);
    /**
     * token is the string editorAdd accepts, and label is the suffix of the translation key.
     * Heading entries carry an empty token and only draw a section title; clicks, tooltips and
     * paletteEntries all skip them.
     */
    private record Palette(String token, String label, int color, boolean heading) {}
    /**
     * List order is the on-screen order, headings included. Entry i is drawn at row i, so (y -
     * paneY + paletteScroll) / ROW indexes this list directly. Tokens fall into these families:
     * "event*" create events, "get:*", "and", "or" and "not" build conditions, "if" and "wait" are
     * statements, and the remaining underscored tokens are device actions.
     */
    private static final List<Palette> PALETTE = List.of(
            new Palette("", "section_events", 0, true),
            new Palette("event", "event", 0xFF69527F, false), new Palette("event_exit", "event_exit", 0xFF69527F, false),
            new Palette("event_empty", "event_empty", 0xFF69527F, false), new Palette("event_stage1", "event_stage1", 0xFF64616D, false),
            new Palette("event_stage2", "event_stage2", 0xFF8A5B31, false), new Palette("event_stage3", "event_stage3", 0xFF874246, false),
            new Palette("", "section_logic", 0, true), new Palette("if", "if", 0xFF69527F, false),
            new Palette("and", "and", 0xFF385B6D, false), new Palette("or", "or", 0xFF385B6D, false), new Palette("not", "not", 0xFF385B6D, false),
            new Palette("", "section_get", 0, true), new Palette("get:type", "get_type", 0xFF385B6D, false),
            new Palette("get:category", "get_category", 0xFF385B6D, false), new Palette("get:name", "get_name", 0xFF385B6D, false),
            new Palette("get:uuid", "get_uuid", 0xFF385B6D, false), new Palette("get:team", "get_team", 0xFF385B6D, false),
            new Palette("get:distance", "get_distance", 0xFF385B6D, false), new Palette("get:health", "get_health", 0xFF385B6D, false),
            new Palette("get:inventory_item", "get_inventory_item", 0xFF385B6D, false),
            new Palette("get:zone_presence", "get_zone_presence", 0xFF385B6D, false),
            new Palette("", "section_actions", 0, true), new Palette("door_open", "door_open", 0xFF4D4B5C, false),
            new Palette("door_close", "door_close", 0xFF4D4B5C, false), new Palette("alarm_on", "alarm_on", 0xFF4D4B5C, false),
            new Palette("alarm_off", "alarm_off", 0xFF4D4B5C, false), new Palette("panel_text", "panel_text", 0xFF4D4B5C, false),
            new Palette("emitter_on", "emitter_on", 0xFF4D4B5C, false), new Palette("emitter_off", "emitter_off", 0xFF4D4B5C, false), new Palette("wait", "wait", 0xFF4D4B5C, false));
    /**
     * One canvas line. path is what selection stores. type is one of event, if, end, expr, insert,
     * wait or action. insertion is the list path that becomes insertPath when the row is clicked;
     * it is empty for end and expr rows, so clicking those leaves the insertion point unchanged.
     */
    private record Row(String path, String type, String label, int depth, String insertion) {}
    /**
     * Public layout snapshots in absolute screen coordinates, built from the same formulas the
     * render code uses, so they match what is drawn.
     */
    public record EditorRow(String path, String type, String label, int x, int y, int width, int height) {}
    public record PaletteRow(String token, String label, int x, int y, int width, int height, boolean enabled) {}
    public record ItemPickerRow(String id, String name, int x, int y, int width, int height) {}
    /**
     * search holds the accent-stripped, lower-cased "name id" text that filterItems matches
     * against.
     */
    private record ItemChoice(Item item, String id, String name, String search) {}

    /**
     * draft is the working program, edited in place by every editor action. submitted is a copy
     * taken at save time; the server's answer is compared with it to decide whether the save went
     * through unchanged.
     */
    private CompoundTag draft = CameraMenu.emptyProgram(), submitted;
    /**
     * Whole-draft snapshots taken before each edit. remember() keeps at most 20, dropping the
     * oldest first.
     */
    private final Deque<CompoundTag> undoHistory = new ArrayDeque<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * selected is the path of the chosen node, or "" for none. insertPath is the list that
     * receives new statements. It starts at "Events", which editorAdd refuses for statements until
     * the user picks a body or branch. localStatus holds either a full translation key or plain
     * text.
     */
    private String selected = "", insertPath = "Events", localStatus = "";
    /**
     * actionTicks counts down how long menu.status stays visible after a new action serial
     * arrives. nextRequest supplies increasing ids for every request this screen sends.
     */
    private int paletteScroll, canvasScroll, seenRevision = -1, pendingSaveRequest, nextRequest = 1, actionTicks;
    /**
     * Starts at -1 so the first sync adopts whatever serial the menu already has.
     */
    private int observedActionSerial = -1;
    /**
     * loaded marks that the draft has been taken from the menu at least once. dirty means the
     * draft differs from menu.program. waitingSave means a save is in flight. invalidNumber means
     * some numeric field currently holds unparsable or out-of-range text, which blocks save, test,
     * run and unit switching.
     */
    private boolean loaded, dirty, waitingSave, invalidNumber;
    /**
     * Absolute pane geometry, recomputed by init on every resize.
     */
    private int paneX, paneY, paletteWidth, canvasX, canvasWidth, paneHeight;
    private Button save, test, run, devices, preview, undo, up, down, remove;
    private Button durationUnitButton, sweepToggleButton, stagesToggleButton, haloToggleButton, alertUnitButton, resetUnitButton, applyConfigButton, fieldPreviewButton;
    private EditBox valueInput, durationInput, rangeInput, yawInput, pitchInput, sweepAngleInput, sweepPeriodInput, alertInput, resetInput;
    /**
     * The camera settings are kept as the raw text the user typed, so partial input such as "1,"
     * survives until it parses.
     */
    private String rangeDraft = "16", yawDraft = "0", pitchDraft = "0";
    private String sweepAngleDraft = "30", sweepPeriodDraft = "8";
    private boolean sweepDraft = true, stagesDraft, haloDraft = true, configWaiting;
    private String alertDraft = "3", resetDraft = "2", alertUnit = "seconds", resetUnit = "seconds";
    /**
     * lastCameraResponse is the menu.responseVersion seen on the previous sync, so a newer server
     * snapshot can be spotted.
     */
    private int pendingConfigRequest, lastCameraResponse = -1;
    /**
     * updatingConfig is raised while the code writes into the config fields itself, so their
     * responders do not mark the form dirty.
     */
    private boolean cameraLoaded, configDirty, showField, updatingConfig;
    /**
     * dragToken is set when a palette entry is pressed, and dragPath when a movable canvas row is
     * pressed. dragging turns true only after the mouse moves more than 4 px from pressX and
     * pressY.
     */
    private String dragToken, dragPath;
    private boolean dragging;
    private double pressX, pressY;

    /**
     * popup is the list of links being shown; an empty list means the popup is closed.
     * displayedLinks is the last menu.links value the rows were built from.
     */
    private List<CameraMessages.Link> popup = List.of(), displayedLinks = List.of();
    /**
     * popupMode is "devices", "target" or "preview". popupPath records the selection when the
     * popup opened, so a target choice lands on that node even if the selection changes later.
     */
    private String popupMode = "", popupPath = "";
    /**
     * pendingUnlinkRequest is 0 when no unlink is in flight, which allows only one unlink at a
     * time.
     */
    private int popupScroll, popupSelected, popupX, popupY, popupWidth, popupHeight, pendingUnlinkRequest;
    private boolean itemPickerOpen;
    private Button inventoryItemButton;
    private EditBox itemSearchInput;
    private String itemSearchDraft = "", itemPickerPath = "";
    /**
     * itemCatalog is built once, on the first opening of the picker. itemResults is the filtered
     * view that itemScroll and itemSelected index into.
     */
    private List<ItemChoice> itemCatalog = List.of(), itemResults = List.of();
    private int itemPickerX, itemPickerY, itemPickerWidth, itemPickerHeight, itemScroll, itemSelected;

    public CameraScreen(CameraMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    /**
     * Every key is resolved under the mod's camera prefix, so callers pass only the suffix, such
     * as "save".
     */
    private static Component tr(String key, Object... args) { return Component.translatable("gui.industrial_facilities.camera." + key, args); }
    /**
     * Status strings may be full translation keys or plain text such as a link name. Only values
     * with the mod's key prefix are translated; everything else is shown as typed.
     */
    private static Component text(String value) { return value.startsWith("gui.industrial_facilities.") ? Component.translatable(value) : Component.literal(value); }
    /**
     * Returns a copy so callers cannot change the live draft behind the undo history.
     */
    public CompoundTag draftProgram() { return draft.copy(); }
    /**
     * Each bounds array is ordered as x, y, width and height in absolute coordinates.
     */
    public int[] canvasBounds() { return new int[] { canvasX, paneY, canvasWidth, paneHeight }; }
    public int[] paletteBounds() { return new int[] { paneX, paneY, paletteWidth, paneHeight }; }
    public String selectedPath() { return selected; }
    public int[] itemPickerBounds() { return new int[] { itemPickerX, itemPickerY, itemPickerWidth, itemPickerHeight }; }
    /**
     * Lists only the rows visible from itemScroll. The 47 px offset below the picker top matches
     * renderItemPicker and itemPickerClick, so the reported rows are the ones drawn and clicked.
     */
    public List<ItemPickerRow> itemPickerRows() {
        if (!itemPickerOpen) return List.of();
        List<ItemPickerRow> result = new ArrayList<>();
        for (int i = itemScroll; i < Math.min(itemResults.size(), itemScroll + itemVisibleRows()); i++) {
            ItemChoice choice = itemResults.get(i);
            result.add(new ItemPickerRow(choice.id, choice.name, itemPickerX + 4, itemPickerY + 47 + (i - itemScroll) * ROW, itemPickerWidth - 8, ROW));
        }
        return List.copyOf(result);
    }
    /**
     * The y position uses the raw index i, headings included, so a row with index 2 sits two ROWs
     * below the pane top even though the first heading is not returned.
     */
    public List<PaletteRow> paletteEntries() {
        List<PaletteRow> result = new ArrayList<>();
        for (int i = 0; i < PALETTE.size(); i++) {
            Palette palette = PALETTE.get(i); if (palette.heading) continue;
            result.add(new PaletteRow(palette.token, tr(palette.label).getString(), paneX + 3, paneY + i * ROW - paletteScroll, paletteWidth - 8, 18, paletteEnabled(palette.token)));
        }
        return List.copyOf(result);
    }
    public PaletteRow paletteRow(String token) { return paletteEntries().stream().filter(row -> row.token().equals(token)).findFirst().orElse(null); }
    /**
     * Each depth level indents by 11 px, capped at 6 levels, and the width never drops below 22.
     * For example, a row at depth 2 starts at canvasX + 26.
     */
    public List<EditorRow> rowsSnapshot() {
        List<EditorRow> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i); int x = canvasX + 4 + Math.min(6, row.depth) * 11;
            result.add(new EditorRow(row.path, row.type, row.label, x, paneY + i * ROW - canvasScroll, Math.max(22, canvasX + canvasWidth - x - 6), 18));
        }
        return List.copyOf(result);
    }

    /**
     * Takes offsets relative to the GUI origin and registers the button, so clearWidgets in
     * rebuildControls removes it again.
     */
    private Button button(int x, int y, int w, int h, Component label, Button.OnPress action) { return addRenderableWidget(Button.builder(label, action).bounds(leftPos + x, topPos + y, w, h).build()); }
    /**
     * Uses the short key when the full text would not fit inside the width minus 8 px of padding.
     * The tooltip set by commandButton still shows the full text.
     */
    private Component fittedLabel(String fullKey, String shortKey, int width) {
        Component full = tr(fullKey);
        return font.width(full) > width - 8 ? tr(shortKey) : full;
    }
    /**
     * All toolbar buttons sit on the y = 26 row, just below the title bar.
     */
    private Button commandButton(int x, int width, String fullKey, String shortKey, Button.OnPress action) {
        Button control = button(x, 26, width, 20, fittedLabel(fullKey, shortKey, width), action);
        control.setTooltip(Tooltip.create(tr(fullKey))); return control;
    }
    /**
     * Returns the request id, or 0 when the program exceeds the CameraMessages limits. nextRequest
     * starts at 1, so 0 never names a real request.
     */
    private int send(int action, int value, CompoundTag program) {
        // The limit check runs before an id is taken, so a refused program uses up no request
        // number.
        if (!CameraMessages.programFits(program)) { localStatus = "gui.industrial_facilities.camera.program_limits"; return 0; }
        int request = nextRequest++;
        PacketDistributor.sendToServer(new CameraMessages.Action(menu.containerId, action, value, 1, 0f, 0f, program, request));
        return request;
    }

    /**
     * The GUI is capped at 980 px wide and keeps a 6 px margin on each side. Program mode is
     * taller, and 142 px of height are reserved outside the panes. For example, with a 1000 px
     * wide window, paletteWidth = max(78, 960/4) = 240 and canvasWidth = 980 - 16 - 240 - 6 = 718.
     */
    @Override protected void init() {
        imageWidth = Math.min(980, width - 12);
        imageHeight = Math.min(menu.mode == CameraMenu.PROGRAM ? 620 : 390, height - 12);
        super.init(); paneX = leftPos + 8; paneY = topPos + 52; paletteWidth = Math.max(78, (imageWidth - 20) / 4); canvasX = paneX + paletteWidth + 6; canvasWidth = imageWidth - 16 - paletteWidth - 6; paneHeight = Math.max(40, imageHeight - 142);
        // sync runs before the rows are built so they reflect any fresh server program. The
        // controls are rebuilt because super.init cleared every widget, and an open popup is laid
        // out again for the new size.
        sync(); rebuildRows(); rebuildControls(); if (!popup.isEmpty()) layoutPopup();
    }

    /**
     * A new action serial shows menu.status for 100 ticks, or not at all if the status is empty.
     * Camera mode needs only the settings sync.
     */
    private void sync() {
        if (menu.actionSerial != observedActionSerial) { observedActionSerial = menu.actionSerial; actionTicks = menu.status.isEmpty() ? 0 : 100; }
        if (menu.mode == CameraMenu.CAMERA) { syncCameraSettings(); return; }
        syncProgramDraft(); syncDeviceLinks();
    }
    /**
     * The rows are rebuilt because event and action labels include link names. An open devices
     * popup switches to the new list. An unlink counts as answered once the server's lastRequestId
     * reaches it; >= is used because later requests may already have been acknowledged.
     */
    private void syncDeviceLinks() {
        if (!displayedLinks.equals(menu.links)) { displayedLinks = menu.links; rebuildRows(); if (!popup.isEmpty() && popupMode.equals("devices")) { popup = menu.links; layoutPopup(); } }
        if (pendingUnlinkRequest != 0 && menu.lastRequestId >= pendingUnlinkRequest) { pendingUnlinkRequest = 0; rebuildControls(); }
    }
    /**
     * The config request counts as answered only when lastRequestId matches it exactly, and that
     * clears both the waiting and dirty flags.
     */
    private void syncCameraSettings() {
        if (configWaiting && menu.lastRequestId == pendingConfigRequest) {
            configWaiting = false; configDirty = false;
        }
        // A GUI must not replace unaccepted user input with a later server synchronization.
        if (!cameraLoaded || !configDirty && !configWaiting && lastCameraResponse != menu.responseVersion) {
            // The sweep period is always shown in seconds. The alert and reset delays keep
            // whichever unit the user picked.
            rangeDraft = Integer.toString(menu.range); yawDraft = Float.toString(menu.yaw); pitchDraft = Float.toString(menu.pitch);
            sweepDraft = menu.sweepEnabled; sweepAngleDraft = Float.toString(menu.sweepAngle); sweepPeriodDraft = formatTicks(menu.sweepPeriodTicks, "seconds");
            stagesDraft = menu.stagesEnabled; haloDraft = menu.haloEnabled; alertDraft = formatTicks(menu.alertTicks, alertUnit); resetDraft = formatTicks(menu.resetTicks, resetUnit); cameraLoaded = true;
            // The inputs exist only after cameraControls has run. updatingConfig keeps their
            // responders from treating these writes as user edits.
            if (rangeInput != null) {
                updatingConfig = true;
                rangeInput.setValue(rangeDraft); yawInput.setValue(yawDraft); pitchInput.setValue(pitchDraft);
                sweepAngleInput.setValue(sweepAngleDraft); sweepPeriodInput.setValue(sweepPeriodDraft);
                alertInput.setValue(alertDraft); resetInput.setValue(resetDraft);
                updatingConfig = false;
            }
        }
        // The version is recorded on every call, even while edits are pending. A snapshot that
        // arrives during editing is therefore not applied afterwards; only a newer responseVersion
        // reloads the form.
        lastCameraResponse = menu.responseVersion; updateCameraControls();
    }
    /**
     * When the save answer arrives, the draft adopts the server copy only if the server program
     * equals what was submitted. Otherwise waitingSave clears but the draft stays dirty, so the
     * user keeps the unsaved edits.
     */
    private void syncProgramDraft() {
        if (waitingSave && menu.lastRequestId == pendingSaveRequest) {
            waitingSave = false;
            if (menu.program.equals(submitted)) { draft = menu.program.copy(); dirty = false; seenRevision = menu.revision; localStatus = ""; rebuildRows(); rebuildControls(); }
        }
        // Loads the server program the first time, or when a clean, settled draft sees a new
        // revision. Selection, the insertion point and undo history reset because old paths may no
        // longer exist.
        if (!loaded || (!dirty && !waitingSave && seenRevision != menu.revision)) {
            draft = menu.program.copy(); seenRevision = menu.revision; loaded = true; selected = ""; insertPath = "Events";
            undoHistory.clear(); rebuildRows(); rebuildControls();
        }
    }

    /**
     * Polls the menu every tick rather than reacting to packets, then refreshes the enabled
     * states. The live field preview follows the typed settings in camera mode.
     */
    @Override protected void containerTick() {
        super.containerTick(); sync(); if (actionTicks > 0) actionTicks--; updateControls();
        if (showField && menu.mode == CameraMenu.CAMERA) updateField();
    }

    /**
     * Focus is dropped first because clearWidgets discards the focused box. The item search text
     * is saved so it survives the rebuild. Every optional widget reference is nulled because later
     * code checks for null to learn which controls exist for the current selection.
     */
    private void rebuildControls() {
        if (getFocused() != null) {
            getFocused().setFocused(false);
        }
        setFocused(null);
        if (itemSearchInput != null) itemSearchDraft = itemSearchInput.getValue();
        clearWidgets(); inventoryItemButton = null; itemSearchInput = null; valueInput = null; durationInput = null; durationUnitButton = null; rangeInput = null; yawInput = null; pitchInput = null; sweepAngleInput = null; sweepPeriodInput = null; sweepToggleButton = null; alertInput = null; resetInput = null; stagesToggleButton = null; haloToggleButton = null; alertUnitButton = null; resetUnitButton = null; applyConfigButton = null; fieldPreviewButton = null;
        if (menu.mode == CameraMenu.CAMERA) { cameraControls(); return; }
        programToolbar(); rebuildSelectionControls(); updateControls();
        if (itemPickerOpen) buildItemPicker();
    }
    /**
     * The six buttons are each up to 94 px wide. For example, imageWidth 980 gives (980 - 40) / 6
     * = 156, capped to 94.
     */
    private void programToolbar() {
        int w = Math.min(94, (imageWidth - 40) / 6), x = 10;
        save = commandButton(x, w, "save", "save_short", b -> saveDraft()); x += w + 4;
        // Pausing is allowed whenever idle. Starting requires a saved, valid draft, so the running
        // program is the one stored on the server. The empty program sent here carries no content.
        run = commandButton(x, w, menu.running ? "pause" : "run", menu.running ? "pause" : "run_short", b -> { if (!waitingSave && (menu.running || (!dirty && !invalidNumber))) send(CameraMenu.RUNNING, menu.running ? 0 : 1, CameraMenu.emptyProgram()); }); x += w + 4;
        // Unlike run, test sends the current draft even when it is unsaved.
        test = commandButton(x, w, "test", "test_short", b -> { if (!invalidNumber) { localStatus = ""; send(CameraMenu.TEST, 0, draft); } }); x += w + 4;
        devices = commandButton(x, w, "devices", "devices_short", b -> openPopup("devices", "")); x += w + 4;
        // Acts as a toggle: it clears an active preview, otherwise it opens a popup listing only
        // camera links.
        preview = commandButton(x, w, "preview", "preview_short", b -> {
            if (CameraUiClient.fieldPreview != null) { CameraUiClient.fieldPreview = null; localStatus = "gui.industrial_facilities.camera.preview_off"; }
            else openPopup("preview", "camera");
        }); x += w + 4;
        undo = commandButton(x, w, "undo", "undo", b -> undo());
    }
    /**
     * Up, down and delete are always created on the y = imageHeight - 82 row. The detail row 23 px
     * below depends on the type of the selected node.
     */
    private void rebuildSelectionControls() {
        int y = imageHeight - 82; up = button(imageWidth - 108, y, 22, 18, Component.literal("↑"), b -> reorder(-1)); down = button(imageWidth - 82, y, 22, 18, Component.literal("↓"), b -> reorder(1)); remove = button(imageWidth - 56, y, 46, 18, tr("delete"), b -> deleteSelected());
        // A selection that is empty, a list, or a missing path ends with only the three reorder
        // and delete buttons.
        Tag tag = at(selected); if (!(tag instanceof CompoundTag node)) return;
        // An event node gets a camera target button. Events with the "empty" trigger split that
        // row with the delay controls.
        if (selected.startsWith("Events/") && node.hasUUID("Camera")) {
            boolean empty = node.getString("Trigger").equals("empty"); int targetWidth = empty ? (imageWidth - 28) / 2 : imageWidth - 20;
            button(10, y + 23, targetWidth, 18, tr("target_camera", linkName(node.getUUID("Camera"))), b -> openPopup("target", "camera"));
            if (empty) durationControls(node, 14 + targetWidth, y + 23, imageWidth - targetWidth - 24, false);
        } else if (node.getString("Op").equals("wait")) {
            durationControls(node, 10, y + 23, imageWidth - 20, true);
        } else if (node.getString("Op").equals("action")) {
            // Panel actions edit text; every other action gets a toggle that flips it to its
            // opposite, for example door_open to door_close.
            String action = node.getString("Action"), kind = actionKind(action);
            button(10, y + 23, Math.max(100, (imageWidth - 28) / 2), 18, tr("target", linkName(node.getUUID("Target"))), b -> openPopup("target", kind));
            if (kind.equals("panel")) {
                int inputX = 14 + ((imageWidth - 28) / 2);
                valueInput = new EditBox(font, leftPos + inputX, topPos + y + 23, (imageWidth - 28) / 2, 18, tr("panel_text_value"));
                valueInput.setMaxLength(PanelBlockEntity.MAX_TEXT); valueInput.setValue(node.getString("Text")); valueInput.setHint(tr("panel_text_value"));
                // The text is sanitized before comparing, and the undo snapshot and write happen
                // only when the cleaned text differs. The responder avoids changed(), because
                // rebuildControls would destroy the box being typed in and drop its focus.
                valueInput.setResponder(value -> { if (menu.editable && !waitingSave) { String clean = PanelBlockEntity.sanitize(value); if (!clean.equals(node.getString("Text"))) { remember(); node.putString("Text", clean); dirty = !draft.equals(menu.program); rebuildRows(); updateControls(); } } });
                valueInput.setTooltip(Tooltip.create(tr("panel_text_hint"))); addRenderableWidget(valueInput);
            } else button(14 + ((imageWidth - 28) / 2), y + 23, (imageWidth - 28) / 2, 18, tr(action), b -> { remember(); node.putString("Action", opposite(action)); changed(); });
        } else if (node.getString("Op").equals("if")) {
            int bw = (imageWidth - 28) / 3;
            // Condition descends the selection into the if's condition. Then and Else only move
            // the insertion point into that branch list.
            button(10, y + 23, bw, 18, tr("condition"), b -> { selected += "/Condition"; rebuildControls(); });
            button(14 + bw, y + 23, bw, 18, tr("then"), b -> { insertPath = selected + "/Then"; localStatus = "gui.industrial_facilities.camera.insertion_selected"; });
            button(18 + bw * 2, y + 23, bw, 18, tr("else"), b -> { insertPath = selected + "/Else"; localStatus = "gui.industrial_facilities.camera.insertion_selected"; });
        } else if (node.getString("Op").equals("compare")) {
            String getter = node.getString("Getter"); boolean zone = getter.equals("zone_presence");
            // Zone presence uses a narrower getter button, 83 px instead of 104 px, to leave room
            // for its own test and filter controls.
            button(10, y + 23, zone ? 83 : 104, 18, tr("get_" + getter), b -> cycleGetter(node));
            if (zone) zoneControls(node, y + 23);
            else {
                button(118, y + 23, 52, 18, tr("test_" + node.getString("Test")), b -> cycleTest(node));
                if (getter.equals("category")) button(174, y + 23, imageWidth - 184, 18, tr("category_" + node.getString("Text")), b -> cycleCategory(node));
                else comparisonInput(node, getter, y + 23);
            }
        } else if (List.of("and", "or", "not").contains(node.getString("Op"))) {
            // The buttons move the selection down into an operand, so the next palette condition
            // replaces that operand.
            if (node.getString("Op").equals("not")) button(10, y + 23, imageWidth - 20, 18, tr("operand"), b -> { selected += "/Value"; rebuildControls(); });
            else { int bw = (imageWidth - 24) / 2; button(10, y + 23, bw, 18, tr("operand_left"), b -> { selected += "/Left"; rebuildControls(); }); button(14 + bw, y + 23, bw, 18, tr("operand_right"), b -> { selected += "/Right"; rebuildControls(); }); }
        }
    }
    /**
     * For inventory counts, a picker button takes most of the width and the quantity field the
     * rest. For example, with imageWidth 980 the input width is 796, the picker is max(60, 724) =
     * 724 px, and the field is 796 - 728 = 68 px.
     */
    private void comparisonInput(CompoundTag node, String getter, int y) {
        boolean quantity = getter.equals("inventory_item");
        boolean numeric = numeric(getter);
        int inputX = 174, inputWidth = imageWidth - 184;
        if (quantity) {
            int pickerWidth = Math.max(60, inputWidth - 72);
            inventoryItemButton = button(inputX, y, pickerWidth, 18, Component.empty(), b -> openItemPicker());
            inventoryItemButton.setTooltip(Tooltip.create(tr("inventory_selected", inventoryItemName(node))));
            inputX += pickerWidth + 4; inputWidth -= pickerWidth + 4;
        }
        valueInput = new EditBox(font, leftPos + inputX, topPos + y, inputWidth, 18, tr(quantity ? "inventory_quantity" : "comparison_value"));
        valueInput.setMaxLength(numeric ? 12 : 64);
        // Quantities display as whole numbers, other numeric getters as doubles, and text getters
        // show their Text value.
        valueInput.setValue(numeric ? (quantity ? Long.toString(Math.round(node.getDouble("Number"))) : Double.toString(node.getDouble("Number"))) : node.getString("Text"));
        // The filter accepts partial input such as "-" or "3," so typing is not blocked;
        // incomplete values fail to parse and set invalidNumber instead.
        if (numeric) valueInput.setFilter(value -> value.matches("[+-]?[0-9]*([.,][0-9]*)?"));
        valueInput.setResponder(value -> { if (menu.editable && !waitingSave) {
            if (numeric) try {
                double parsed = Double.parseDouble(value.replace(',', '.'));
                // A quantity must be a finite whole number from 0 to MAX_INVENTORY_COUNT; 2.5 or
                // -1 sets the flag without storing anything. Other numeric getters clear the
                // status here, and visibleStatus then shows the generic invalid-number message.
                if (!Double.isFinite(parsed) || (quantity && (parsed < 0D || parsed > CameraProgram.MAX_INVENTORY_COUNT || parsed != Math.rint(parsed)))) { invalidNumber = true; localStatus = quantity ? "gui.industrial_facilities.camera.invalid_quantity" : ""; updateControls(); return; }
                // Writes and takes an undo snapshot only when the value changes, so retyping the
                // same number adds no history entry.
                if (parsed != node.getDouble("Number")) { remember(); node.putDouble("Number", parsed); dirty = !draft.equals(menu.program); rebuildRows(); }
                invalidNumber = false;
            } catch (NumberFormatException ignored) { invalidNumber = true; }
            else if (!value.equals(node.getString("Text"))) { remember(); node.putString("Text", value); dirty = !draft.equals(menu.program); rebuildRows(); }
            // Reached on every path except the early return above, so the status always matches
            // the final flag.
            localStatus = invalidNumber && quantity ? "gui.industrial_facilities.camera.invalid_quantity" : ""; updateControls();
        } });
        addRenderableWidget(valueInput);
        if (quantity) valueInput.setTooltip(Tooltip.create(tr("inventory_quantity_hint")));
    }
    /**
     * The filter switches between matching by category and by entity type. Text is reset to that
     * filter's default, "player" or "minecraft:player", so a category name is never read as a type
     * id or the other way round.
     */
    private void zoneControls(CompoundTag node, int y) {
        boolean byType = node.getString("Filter").equals("type");
        button(97, y, 68, 18, tr("zone_" + node.getString("Test")), b -> cycleTest(node));
        button(169, y, 59, 18, tr(byType ? "zone_type" : "zone_category"), b -> { if (menu.editable && !waitingSave) { remember(); node.putString("Filter", byType ? "category" : "type"); node.putString("Text", byType ? "player" : "minecraft:player"); changed(); } });
        if (!byType) button(232, y, Math.max(30, imageWidth - 242), 18, tr("category_" + node.getString("Text")), b -> cycleCategory(node));
        else {
            valueInput = new EditBox(font, leftPos + 232, topPos + y, Math.max(30, imageWidth - 242), 18, tr("zone_type")); valueInput.setMaxLength(CameraProgram.MAX_ZONE_TYPE_LENGTH); valueInput.setValue(node.getString("Text")); valueInput.setHint(Component.literal("minecraft:player"));
            valueInput.setTooltip(Tooltip.create(tr("zone_type_hint")));
            valueInput.setResponder(value -> { if (menu.editable && !waitingSave && !value.equals(node.getString("Text"))) { remember(); node.putString("Text", value); dirty = !draft.equals(menu.program); localStatus = ""; rebuildRows(); updateControls(); } }); addRenderableWidget(valueInput);
        }
    }
    private void updateControls() {
        // save is null in camera mode or before the first build, and then there is nothing to
        // update.
        if (menu.mode != CameraMenu.PROGRAM || save == null) return;
        // Saving needs a change, an editable menu, no save in flight and valid numbers.
        save.active = menu.editable && dirty && !waitingSave && !invalidNumber;
        test.active = menu.editable && !waitingSave && !invalidNumber;
        // Run also needs at least one event, unless it is pausing.
        run.active = menu.editable && !waitingSave && (menu.running || (!dirty && !invalidNumber && !draft.getList("Events", Tag.TAG_COMPOUND).isEmpty()));
        run.setMessage(fittedLabel(menu.running ? "pause" : "run", menu.running ? "pause" : "run_short", run.getWidth()));
        run.setTooltip(Tooltip.create(tr(menu.running ? "pause" : "run")));
        // Preview stays active while a preview is showing, so it can be switched off after the
        // last camera link goes away.
        devices.active = !menu.links.isEmpty(); preview.active = CameraUiClient.fieldPreview != null || menu.links.stream().anyMatch(l -> l.kind().equals("camera")); undo.active = !undoHistory.isEmpty() && !waitingSave;
        // Up is enabled only when the node has a predecessor in its list, and down only when it
        // has a successor. Nodes that are not list items, such as conditions, get neither.
        ListRef ref = listRef(selected); up.active = menu.editable && !waitingSave && ref != null && ref.index > 0; down.active = menu.editable && !waitingSave && ref != null && ref.index + 1 < ref.list.size(); remove.active = menu.editable && !waitingSave && !selected.isEmpty() && at(selected) != null;
        // Targets buttons whose top sits at or below imageHeight - 59 from the GUI top. The detail
        // row built at y + 23 sits exactly there, so those buttons follow editability, while the
        // up, down and delete row at imageHeight - 82 does not.
        for (GuiEventListener child : children()) if (child instanceof Button button && button.getY() >= topPos + imageHeight - 59) button.active = menu.editable && !waitingSave;
        if (valueInput != null) valueInput.setEditable(menu.editable && !waitingSave);
        if (durationInput != null) durationInput.setEditable(menu.editable && !waitingSave);
        if (durationUnitButton != null) durationUnitButton.active = menu.editable && !waitingSave && !invalidNumber;
    }
    /**
     * Limits are checked before anything is sent, so an oversized draft never enters the waiting
     * state.
     */
    private void saveDraft() {
        if (!menu.editable || invalidNumber || waitingSave) return;
        if (!CameraMessages.programFits(draft)) { localStatus = "gui.industrial_facilities.camera.program_limits"; return; }
        // The trigger normalization edits the draft itself, before submitted is copied, so the
        // server's echo can match submitted exactly.
        normalizeEntryTriggers(draft);
        waitingSave = true; submitted = draft.copy(); localStatus = ""; pendingSaveRequest = send(CameraMenu.SAVE, 0, draft); updateControls();
    }
    /**
     * Works in place on the given program's event compounds.
     */
    private static void normalizeEntryTriggers(CompoundTag program) {
        for (Tag tag : program.getList("Events", Tag.TAG_COMPOUND)) {
            // Entry is the default trigger, so it is not stored explicitly.
            if (tag instanceof CompoundTag event && event.getString("Trigger").equals("entry")) event.remove("Trigger");
        }
    }

    /**
     * Walks the path one segment at a time: compound children by key, list children by numeric
     * index. For example, "Events/0/Body/1" goes list, compound, list, compound. A missing key, a
     * bad index or a step through a non-container gives null.
     */
    private Tag at(String path) {
        if (path == null || path.isEmpty()) return null; Tag tag = draft;
        try { for (String part : path.split("/")) {
            if (tag instanceof CompoundTag compound) tag = compound.get(part);
            else if (tag instanceof ListTag list) tag = list.get(Integer.parseInt(part));
            else return null; }
        } catch (IndexOutOfBoundsException | NumberFormatException ignored) { return null; }
        return tag;
    }
    /**
     * Top-level paths without a '/' are ignored. The parent decides whether the last segment is
     * used as a key or as a list index.
     */
    private void replace(String path, CompoundTag value) {
        int end = path.lastIndexOf('/'); if (end < 0) return; Tag parent = at(path.substring(0, end)); String key = path.substring(end + 1);
        if (parent instanceof CompoundTag compound) compound.put(key, value);
        else if (parent instanceof ListTag list) list.set(Integer.parseInt(key), value);
    }

    /**
     * list is the list that holds the node, index is its position, and path is the list's own
     * path.
     */
    private record ListRef(ListTag list, int index, String path) {}
    /**
     * Gives null unless the node's parent is a list and the last segment is a valid index there.
     * Condition slots such as ".../Condition" therefore never count as list items.
     */
    private ListRef listRef(String path) {
        int split = path.lastIndexOf('/'); if (split < 0) return null; Tag parent = at(path.substring(0, split));
        try { int index = Integer.parseInt(path.substring(split + 1)); return parent instanceof ListTag list && index >= 0 && index < list.size() ? new ListRef(list, index, path.substring(0, split)) : null; }
        catch (NumberFormatException ignored) { return null; }
    }
    /**
     * Builds a default compare node. Inventory items default to iron ingot >= 1, distance to <= 4,
     * health to <= 10, category to player, type to minecraft:player, zone presence to category
     * player, and other text getters to an empty text with eq.
     */
    private static CompoundTag expression(String getter) { CompoundTag node = new CompoundTag(); node.putString("Op", "compare"); node.putString("Getter", getter); node.putString("Test", getter.equals("inventory_item") ? "ge" : numeric(getter) ? "le" : "eq"); if (getter.equals("zone_presence")) { node.putString("Filter", "category"); node.putString("Text", "player"); return node; } if (getter.equals("inventory_item")) { node.putString("Item", "minecraft:iron_ingot"); node.putDouble("Number", 1D); } else if (numeric(getter)) node.putDouble("Number", getter.equals("distance") ? 4D : 10D); else node.putString("Text", getter.equals("category") ? "player" : getter.equals("type") ? "minecraft:player" : ""); return node; }
    /**
     * inventory_item counts as numeric, so it gets numeric test choices and a numeric input.
     */
    private static boolean numeric(String getter) { return getter.equals("distance") || getter.equals("health") || getter.equals("inventory_item"); }
    private static String timeUnit(CompoundTag node) { return node.getString("Unit").equals("minutes") ? "minutes" : "seconds"; }
    /**
     * Uses 20 ticks per second and 1200 per minute, rounds to 6 decimals, then strips trailing
     * zeros. For example, 30 ticks in seconds gives "1.5", and 90 ticks in minutes gives "0.075".
     */
    private static String formatTicks(int ticks, String unit) {
        return BigDecimal.valueOf(ticks).divide(BigDecimal.valueOf(unit.equals("minutes") ? 1200L : 20L), 6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    private String durationLabel(CompoundTag node) {
        return formatTicks(node.getInt("Ticks"), timeUnit(node)) + " " + tr(timeUnit(node).equals("minutes") ? "unit_minutes_short" : "unit_seconds_short").getString();
    }
    /**
     * The unit is captured when the controls are built, so typed values are read in the unit shown
     * on the button. A wait needs at least 1 tick; an empty-event delay may be 0.
     */
    private void durationControls(CompoundTag node, int x, int y, int width, boolean wait) {
        String unit = timeUnit(node); int valueWidth = Math.max(42, (width - 4) / 2);
        durationInput = new EditBox(font, leftPos + x, topPos + y, valueWidth, 18, tr(wait ? "wait_duration" : "empty_delay"));
        durationInput.setMaxLength(12); durationInput.setValue(formatTicks(node.getInt("Ticks"), unit));
        durationInput.setFilter(s -> s.matches("[+]?[0-9]*([.,][0-9]*)?"));
        durationInput.setResponder(value -> {
            if (!menu.editable || waitingSave) return;
            try {
                // A comma is accepted as the decimal point. For example, "1,5" in seconds becomes
                // 30 ticks, and "0.5" in minutes becomes 600.
                BigDecimal amount = new BigDecimal(value.replace(',', '.')), ticks = amount.multiply(BigDecimal.valueOf(unit.equals("minutes") ? 1200L : 20L)).setScale(0, RoundingMode.HALF_UP);
                // Negative or out-of-range amounts are thrown as ArithmeticException so they share
                // the invalid-input path with values that do not parse.
                if (amount.signum() < 0 || ticks.compareTo(BigDecimal.valueOf(wait ? 1L : 0L)) < 0 || ticks.compareTo(BigDecimal.valueOf(CameraProgram.MAX_DURATION_TICKS)) > 0) throw new ArithmeticException();
                int count = ticks.intValueExact();
                // The unit is written too, so a node that had no Unit key stores the one that was
                // displayed.
                if (!node.contains("Ticks") || node.getInt("Ticks") != count || !node.getString("Unit").equals(unit)) {
                    remember(); node.putInt("Ticks", count); node.putString("Unit", unit); dirty = !draft.equals(menu.program); rebuildRows();
                }
                invalidNumber = false; localStatus = "";
            } catch (NumberFormatException | ArithmeticException error) { invalidNumber = true; localStatus = "gui.industrial_facilities.camera.invalid_duration_input"; }
            updateControls();
        });
        addRenderableWidget(durationInput);
        // Switching units keeps Ticks and changes only Unit, so the duration stays the same and
        // only its display converts. For example, 30 ticks shows as "1.5" seconds, then "0.025"
        // minutes. The put of Ticks makes sure the key exists.
        durationUnitButton = button(x + valueWidth + 4, y, width - valueWidth - 4, 18, tr(unit.equals("minutes") ? "unit_minutes" : "unit_seconds"), b -> {
            if (menu.editable && !waitingSave && !invalidNumber) { remember(); node.putInt("Ticks", node.getInt("Ticks")); node.putString("Unit", unit.equals("seconds") ? "minutes" : "seconds"); changed(); }
        });
        durationUnitButton.setTooltip(Tooltip.create(tr(wait ? "wait_duration" : "empty_delay")));
    }
    /**
     * The kind comes from the action's prefix, and anything that is not panel, door or alarm
     * counts as emitter.
     */
    private String actionKind(String action) { return action.startsWith("panel_") ? "panel" : action.startsWith("door_") ? "door" : action.startsWith("alarm_") ? "alarm" : "emitter"; }
    /**
     * emitter_off and any value not listed map to emitter_on.
     */
    private String opposite(String action) { return switch (action) { case "door_open" -> "door_close"; case "door_close" -> "door_open"; case "alarm_on" -> "alarm_off"; case "alarm_off" -> "alarm_on"; case "emitter_on" -> "emitter_off"; default -> "emitter_on"; }; }
    /**
     * Returns the id of the first linked device of that kind, or null when there is none. Palette
     * enabling and new nodes both rely on that null.
     */
    private UUID firstLink(String kind) { return menu.links.stream().filter(l -> l.kind().equals(kind)).map(CameraMessages.Link::id).findFirst().orElse(null); }
    private String linkName(UUID id) { return menu.links.stream().filter(l -> l.id().equals(id)).map(CameraMessages.Link::name).findFirst().orElse(tr("unlinked").getString()); }
    private static boolean eventToken(String token) { return switch (token) { case "event", "event_exit", "event_empty", "event_stage1", "event_stage2", "event_stage3" -> true; default -> false; }; }
    private static boolean conditionToken(String token) { return token.startsWith("get:") || List.of("and", "or", "not").contains(token); }
    private static boolean entityToken(String token) { return token.equals("if") || conditionToken(token); }
    /**
     * True when the path lies under an event whose trigger is empty or stage1 to stage3. The
     * editor refuses entity conditions and if blocks there and shows entity_context_required.
     */
    private boolean emptyEvent(String path) { if (path == null || !path.startsWith("Events/")) return false; String[] parts = path.split("/"); return parts.length >= 2 && at("Events/" + parts[1]) instanceof CompoundTag event && List.of("empty", "stage1", "stage2", "stage3").contains(event.getString("Trigger")); }
    private boolean entityUnavailable(String token) {
        // An if is checked against both the insertion point and the selection, because either one
        // can receive it. Conditions check the selection, or the insertion point when nothing is
        // selected.
        if (token.equals("if")) return emptyEvent(insertPath) || emptyEvent(selected);
        return conditionToken(token) && emptyEvent(selected.isEmpty() ? insertPath : selected);
    }
    private boolean paletteEnabled(String token) {
        // The checks run in order: a locked or saving menu disables everything, events need a
        // linked camera, entity tokens in a context without an entity are off, and conditions are
        // then on. Underscored action tokens need a linked device of their kind. "if" and "wait"
        // fall through to enabled.
        if (!menu.editable || waitingSave) return false; if (eventToken(token)) return firstLink("camera") != null; if (entityUnavailable(token)) return false; if (conditionToken(token)) return true; if (token.contains("_")) return firstLink(actionKind(token)) != null; return true;
    }
    /**
     * Counts compounds that are statements, expressions or events, meaning they carry an Op or a
     * Camera UUID, across the whole tree. This is the number compared with MAX_NODES.
     */
    private int semanticCount(Tag tag) { if (tag instanceof CompoundTag c) { int count = c.contains("Op") || c.hasUUID("Camera") ? 1 : 0; for (String key : c.getAllKeys()) count += semanticCount(c.get(key)); return count; } if (tag instanceof ListTag list) { int count = 0; for (Tag child : list) count += semanticCount(child); return count; } return 0; }
    /**
     * Only such compounds add a level; lists and plain keys add none. For example, an event
     * holding an if whose condition is a compare has depth 3.
     */
    private int semanticDepth(Tag tag) { if (tag instanceof CompoundTag c) { int max = 0; for (String key : c.getAllKeys()) max = Math.max(max, semanticDepth(c.get(key))); return max + (c.contains("Op") || c.hasUUID("Camera") ? 1 : 0); } if (tag instanceof ListTag list) { int max = 0; for (Tag child : list) max = Math.max(max, semanticDepth(child)); return max; } return 0; }
    /**
     * Must be called before a mutation, so the top snapshot is the state to return to.
     */
    private void remember() { undoHistory.addLast(draft.copy()); while (undoHistory.size() > 20) undoHistory.removeFirst(); }
    /**
     * Over the limits, the draft rolls back to the snapshot remember() just pushed, which undoes
     * the edit. In every case the popup closes, invalidNumber clears, and the rows and widgets are
     * rebuilt from the resulting draft.
     */
    private void changed() {
        if (semanticCount(draft) > CameraProgram.MAX_NODES || semanticDepth(draft) > CameraProgram.MAX_DEPTH) { if (!undoHistory.isEmpty()) draft = undoHistory.removeLast(); localStatus = "gui.industrial_facilities.camera.editor_limit"; }
        else { dirty = !draft.equals(menu.program); localStatus = ""; }
        popup = List.of(); invalidNumber = false; rebuildRows(); rebuildControls();
    }
    /**
     * The selection and insertion point reset because the restored tree may not contain the
     * current paths.
     */
    private void undo() { if (waitingSave || undoHistory.isEmpty()) return; draft = undoHistory.removeLast(); dirty = !draft.equals(menu.program); selected = ""; insertPath = "Events"; localStatus = ""; invalidNumber = false; rebuildRows(); rebuildControls(); }

    public void editorAdd(String token) {
        // Rejects unknown tokens and headings before any state changes.
        if (PALETTE.stream().noneMatch(item -> !item.heading && item.token.equals(token))) return;
        if (entityUnavailable(token)) { localStatus = "gui.industrial_facilities.camera.entity_context_required"; return; }
        if (!paletteEnabled(token)) return;
        if (conditionToken(token)) {
            // Condition tokens never add rows; they replace the selected expression, or an if's
            // condition. "and" and "or" keep the old expression as Left, add a default category
            // compare as Right, and select Right. "not" wraps the old one as Value and selects the
            // not node.
            String path = selected; Tag current = at(path); if (current instanceof CompoundTag n && n.getString("Op").equals("if")) { path += "/Condition"; current = at(path); }
            if (current instanceof CompoundTag old && List.of("compare", "and", "or", "not").contains(old.getString("Op"))) { remember(); CompoundTag replacement; if (token.startsWith("get:")) replacement = expression(token.substring(4)); else { replacement = new CompoundTag(); replacement.putString("Op", token); replacement.put(token.equals("not") ? "Value" : "Left", old.copy()); if (!token.equals("not")) replacement.put("Right", expression("category")); } replace(path, replacement); selected = path + (token.equals("and") || token.equals("or") ? "/Right" : ""); changed(); }
            else localStatus = "gui.industrial_facilities.camera.select_condition"; return;
        }
        CompoundTag node = new CompoundTag();
        if (eventToken(token)) {
            // Events go to the top-level list, up to MAX_EVENTS. The plain "event" token stores no
            // Trigger, and the new event's body becomes the insertion point.
            ListTag events = draft.getList("Events", Tag.TAG_COMPOUND); if (events.size() >= CameraProgram.MAX_EVENTS) { localStatus = "gui.industrial_facilities.camera.editor_limit"; return; }
            node.putUUID("Camera", firstLink("camera")); if (!token.equals("event")) node.putString("Trigger", token.substring("event_".length())); node.put("Body", new ListTag()); remember(); events.add(node); selected = "Events/" + (events.size() - 1); insertPath = selected + "/Body"; changed(); return;
        }
        // Statements need an existing list as the insertion point, and the top-level Events list
        // does not count.
        if (!(at(insertPath) instanceof ListTag destination) || insertPath.equals("Events")) { localStatus = "gui.industrial_facilities.camera.select_branch"; return; }
        // A new if comes with a default condition and empty branches. After it is added,
        // insertions continue inside its Then branch.
        if (token.equals("if")) { node.putString("Op", "if"); node.put("Condition", expression("category")); node.put("Then", new ListTag()); node.put("Else", new ListTag()); }
        else if (token.equals("wait")) { node.putString("Op", "wait"); node.putInt("Ticks", 20); node.putString("Unit", "seconds"); }
        else { UUID target = firstLink(actionKind(token)); if (target == null) return; node.putString("Op", "action"); node.putString("Action", token); node.putUUID("Target", target); if (token.equals("panel_text")) node.putString("Text", ""); }
        remember(); destination.add(node); selected = insertPath + "/" + (destination.size() - 1); if (token.equals("if")) insertPath = selected + "/Then"; changed();
    }
    /**
     * List items are removed and the insertion point moves to their parent list. Expression slots
     * cannot be empty, so deleting a condition resets it to a default category compare.
     */
    private void deleteSelected() { if (!menu.editable || waitingSave) return; ListRef ref = listRef(selected); if (ref != null) { remember(); ref.list.remove(ref.index); selected = ""; insertPath = ref.path; changed(); } else if (at(selected) instanceof CompoundTag node && List.of("compare", "and", "or", "not").contains(node.getString("Op"))) { remember(); replace(selected, expression("category")); changed(); } }
    /**
     * Moves the node one step by removing it and inserting it again. swapPrefix keeps an insertion
     * point inside either of the two swapped nodes with its node. For example, moving
     * "Events/0/Body/1" up turns an insertPath of ".../Body/1/Then" into ".../Body/0/Then".
     */
    private void reorder(int delta) { if (!menu.editable || waitingSave) return; ListRef ref = listRef(selected); if (ref == null || ref.index + delta < 0 || ref.index + delta >= ref.list.size()) return; String previous = selected, next = ref.path + "/" + (ref.index + delta); remember(); Tag node = ref.list.remove(ref.index); ref.list.add(ref.index + delta, node); insertPath = swapPrefix(insertPath, previous, next); selected = next; changed(); revealSelected(); }
    /**
     * Exchanges prefix first for second or second for first, matching whole segments only, so
     * "A/1" does not match "A/10".
     */
    private static String swapPrefix(String path, String first, String second) { if (path.equals(first) || path.startsWith(first + "/")) return second + path.substring(first.length()); if (path.equals(second) || path.startsWith(second + "/")) return first + path.substring(second.length()); return path; }
    /**
     * Steps through the nine getters in this order; an unknown getter gives index -1 and wraps to
     * "type". The whole node is replaced, so values from the old getter do not carry over.
     */
    private void cycleGetter(CompoundTag node) { if (!menu.editable || waitingSave) return; List<String> choices = List.of("type", "category", "name", "uuid", "team", "distance", "health", "inventory_item", "zone_presence"); String getter = choices.get((choices.indexOf(node.getString("Getter")) + 1) % choices.size()); remember(); replace(selected, expression(getter)); changed(); }
    /**
     * Numeric getters cycle through six tests and the rest through eq and ne. For example, "ge" on
     * a numeric getter wraps to "eq".
     */
    private void cycleTest(CompoundTag node) { if (!menu.editable || waitingSave) return; List<String> choices = numeric(node.getString("Getter")) ? List.of("eq", "ne", "lt", "le", "gt", "ge") : List.of("eq", "ne"); remember(); node.putString("Test", choices.get((choices.indexOf(node.getString("Test")) + 1) % choices.size())); changed(); }
    /**
     * Cycles through CameraProgram.ENTITY_CATEGORIES, and an unknown value restarts at the first
     * entry.
     */
    private void cycleCategory(CompoundTag node) { if (!menu.editable || waitingSave) return; List<String> values = CameraProgram.ENTITY_CATEGORIES; remember(); node.putString("Text", values.get((values.indexOf(node.getString("Text")) + 1) % values.size())); changed(); }

    /**
     * For each event, adds the event row, its body rows, and a closing insert row for appending to
     * the body. Both scroll offsets are clamped afterwards, because the row count may have shrunk.
     */
    private void rebuildRows() {
        rows.clear(); ListTag events = draft.getList("Events", Tag.TAG_COMPOUND);
        for (int i = 0; i < events.size(); i++) { String path = "Events/" + i; CompoundTag event = events.getCompound(i); String trigger = event.getString("Trigger"), target = linkName(event.hasUUID("Camera") ? event.getUUID("Camera") : NONE);
            String label = switch (trigger) { case "empty" -> tr("event_empty_delay_target", target, durationLabel(event)).getString(); case "exit", "stage1", "stage2", "stage3" -> tr("event_" + trigger + "_target", target).getString(); default -> tr("event_target", target).getString(); };
            rows.add(new Row(path, "event", label, 0, path + "/Body")); statements(event.getList("Body", Tag.TAG_COMPOUND), path + "/Body", 1); rows.add(new Row(path + "/Body", "insert", tr(emptyEvent(path) ? "add_action_here" : "add_here").getString(), 1, path + "/Body")); }
        canvasScroll = Math.clamp(canvasScroll, 0, Math.max(0, rows.size() * ROW - paneHeight)); paletteScroll = Math.clamp(paletteScroll, 0, Math.max(0, PALETTE.size() * ROW - paneHeight));
    }
    /**
     * An if expands in this order: its own row, condition rows, the Then insert row, Then
     * statements, the Else insert row, Else statements, and an end row that reuses the if's path.
     * Wait and action rows take the containing list as insertion, so clicking them keeps new
     * statements in the same list.
     */
    private void statements(ListTag list, String base, int depth) {
        for (int i = 0; i < list.size(); i++) { CompoundTag node = list.getCompound(i); String path = base + "/" + i;
            if (node.getString("Op").equals("if")) { rows.add(new Row(path, "if", tr("if").getString(), depth, path + "/Then")); condition(node.getCompound("Condition"), path + "/Condition", depth + 1); rows.add(new Row(path + "/Then", "insert", tr("then_add").getString(), depth + 1, path + "/Then")); statements(node.getList("Then", Tag.TAG_COMPOUND), path + "/Then", depth + 1); rows.add(new Row(path + "/Else", "insert", tr("else_add").getString(), depth + 1, path + "/Else")); statements(node.getList("Else", Tag.TAG_COMPOUND), path + "/Else", depth + 1); rows.add(new Row(path, "end", tr("end_if").getString(), depth, "")); }
            else if (node.getString("Op").equals("wait")) rows.add(new Row(path, "wait", tr("wait_for", durationLabel(node)).getString(), depth, base));
            else rows.add(new Row(path, "action", tr(node.getString("Action")).getString() + (node.getString("Action").equals("panel_text") ? " « " + node.getString("Text") + " »" : "") + " [" + linkName(node.hasUUID("Target") ? node.getUUID("Target") : NONE) + "]", depth, base)); }
    }
    /**
     * Expression rows have no insertion, so clicking them only changes the selection. Operands
     * recurse one level deeper: Left and Right for and/or, Value for not.
     */
    private void condition(CompoundTag node, String path, int depth) { String op = node.getString("Op"), label;
        if (op.equals("compare")) { String getter = node.getString("Getter");
            if (getter.equals("zone_presence")) { String value = node.getString("Text"); if (node.getString("Filter").equals("category")) value = tr("category_" + value).getString(); label = tr("zone_check", tr("zone_" + node.getString("Test")).getString(), value).getString(); }
            else { String value = getter.equals("inventory_item") ? Long.toString(Math.round(node.getDouble("Number"))) : numeric(getter) ? Double.toString(node.getDouble("Number")) : getter.equals("category") ? tr("category_" + node.getString("Text")).getString() : node.getString("Text");
                label = getter.equals("inventory_item")
                        ? "GET " + tr("inventory_count_for", inventoryItemName(node)).getString() + " " + tr("test_" + node.getString("Test")).getString() + " [" + value + "]"
                        : "GET " + tr("get_" + getter).getString() + " " + tr("test_" + node.getString("Test")).getString() + " [" + value + "]";
            } }
        else label = tr(op).getString();
        rows.add(new Row(path, "expr", label, depth, "")); if (op.equals("and") || op.equals("or")) { condition(node.getCompound("Left"), path + "/Left", depth + 1); condition(node.getCompound("Right"), path + "/Right", depth + 1); } else if (op.equals("not")) condition(node.getCompound("Value"), path + "/Value", depth + 1);
    }
    /**
     * Scrolls by the least amount that shows the selected row. For example, with paneHeight 100
     * and a selection in row 7, 160 > 0 + 100 gives canvasScroll 60.
     */
    private void revealSelected() { for (int i = 0; i < rows.size(); i++) if (rows.get(i).path.equals(selected)) { if (i * ROW < canvasScroll) canvasScroll = i * ROW; else if ((i + 1) * ROW > canvasScroll + paneHeight) canvasScroll = (i + 1) * ROW - paneHeight; break; } }
    /**
     * Gives null outside the canvas, or past the last row.
     */
    private Row rowAt(double x, double y) { if (x < canvasX || x >= canvasX + canvasWidth || y < paneY || y >= paneY + paneHeight) return null; int i = (int) (y - paneY + canvasScroll) / ROW; return i >= 0 && i < rows.size() ? rows.get(i) : null; }
    /**
     * Clicking an insert row clears the selection but moves the insertion point there. Other rows
     * select their node and update the insertion point when they have one.
     */
    private void select(Row row) { if (row == null) return; selected = row.type.equals("insert") ? "" : row.path; if (!row.insertion.isEmpty()) insertPath = row.insertion; localStatus = row.type.equals("insert") ? "gui.industrial_facilities.camera.insertion_selected" : ""; invalidNumber = false; rebuildControls(); }
    /**
     * With a token, the drop acts like a palette add aimed at the row. Without a token, it moves
     * the dragged node at path into the row's list.
     */
    private void drop(String token, String path, Row row) {
        if (row == null || !menu.editable || waitingSave) return;
        // Conditions need an expression or if row as the target. Statements take the row's
        // insertion list. Events may be dropped on any row.
        if (token != null) { if (entityToken(token) && emptyEvent(row.insertion.isEmpty() ? row.path : row.insertion)) { localStatus = "gui.industrial_facilities.camera.entity_context_required"; return; } if (conditionToken(token)) { if (row.type.equals("expr") || row.type.equals("if")) selected = row.path; else { localStatus = "gui.industrial_facilities.camera.select_condition"; return; } } else if (!row.insertion.isEmpty()) insertPath = row.insertion; else if (!eventToken(token)) { localStatus = "gui.industrial_facilities.camera.select_branch"; return; } editorAdd(token); return; }
        // The target must accept statements and must not lie inside the dragged node, which would
        // put a node into its own subtree.
        if (path == null || row.insertion.isEmpty() || row.insertion.startsWith(path + "/")) return;
        // If blocks cannot be moved into events whose trigger has no entity.
        if (emptyEvent(row.insertion) && at(path) instanceof CompoundTag source && source.getString("Op").equals("if")) { localStatus = "gui.industrial_facilities.camera.entity_context_required"; return; }
        // The destination list is resolved before removing the node. Removing it shifts later
        // indices, so resolving the path afterwards could reach a different list.
        ListRef ref = listRef(path); Tag target = at(row.insertion);
        // Events cannot be moved. The moved node is appended at the end of the destination list,
        // and the selection clears because its old path is gone.
        if (ref != null && target instanceof ListTag destination && !path.matches("Events/[0-9]+")) { remember(); Tag node = ref.list.remove(ref.index); destination.add(node); selected = ""; insertPath = "Events"; changed(); }
    }

    /**
     * Unknown or unparsable ids show as barrier.
     */
    private static Item inventoryItem(CompoundTag node) {
        ResourceLocation id = ResourceLocation.tryParse(node.getString("Item"));
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : Items.BARRIER;
    }
    private static String inventoryItemName(CompoundTag node) {
        return new ItemStack(inventoryItem(node)).getHoverName().getString();
    }
    /**
     * Decomposes accented characters, strips the combining marks, and lower-cases with the root
     * locale, so "Épée" becomes "epee".
     */
    private static String itemSearchKey(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
    /**
     * Leaves 65 px for the header, search box and footer. For example, a height of 208 gives (208
     * - 65) / 20 = 7 rows.
     */
    private int itemVisibleRows() { return Math.max(1, (itemPickerHeight - 65) / ROW); }
    /**
     * Opens only for a selected inventory-count compare. Any popup or drag is cancelled because
     * the picker is modal.
     */
    private void openItemPicker() {
        if (!menu.editable || waitingSave || !(at(selected) instanceof CompoundTag node) || !node.getString("Getter").equals("inventory_item")) return;
        itemPickerOpen = true; itemPickerPath = selected; popup = List.of(); dragToken = null; dragPath = null; dragging = false;
        // The catalog is built on first use and skips air, items disabled in the current level,
        // and ids longer than MAX_ITEM_ID_LENGTH. It is sorted by normalized name, then by id.
        if (itemCatalog.isEmpty()) {
            List<ItemChoice> catalog = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR || (minecraft.level != null && !item.isEnabled(minecraft.level.enabledFeatures()))) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                String itemId = id.toString(), name = new ItemStack(item).getHoverName().getString();
                if (itemId.length() > CameraProgram.MAX_ITEM_ID_LENGTH) continue;
                catalog.add(new ItemChoice(item, itemId, name, itemSearchKey(name + " " + itemId)));
            }
            catalog.sort(Comparator.comparing((ItemChoice item) -> itemSearchKey(item.name)).thenComparing(ItemChoice::id));
            itemCatalog = List.copyOf(catalog);
        }
        itemSelected = 0; itemScroll = 0; buildItemPicker();
    }
    /**
     * Runs again after each rebuildControls, since clearWidgets removes the search box. The box is
     * added with addWidget, not as a renderable, because renderItemPicker draws it above the
     * dimmed overlay. The picker closes if its node was deleted or changed getter.
     */
    private void buildItemPicker() {
        if (!itemPickerOpen) return;
        if (!(at(itemPickerPath) instanceof CompoundTag node) || !node.getString("Getter").equals("inventory_item")) { closeItemPicker(); return; }
        if (itemSearchInput != null) { itemSearchDraft = itemSearchInput.getValue(); removeWidget(itemSearchInput); }
        itemPickerWidth = Math.min(310, imageWidth - 20); itemPickerHeight = Math.min(208, imageHeight - 36);
        itemPickerX = leftPos + imageWidth - itemPickerWidth - 10; itemPickerY = topPos + 28;
        itemSearchInput = new EditBox(font, itemPickerX + 6, itemPickerY + 25, itemPickerWidth - 12, 18, tr("inventory_search"));
        itemSearchInput.setMaxLength(64); itemSearchInput.setHint(tr("inventory_search")); itemSearchInput.setValue(itemSearchDraft);
        itemSearchInput.setResponder(value -> { itemSearchDraft = value; itemSelected = 0; itemScroll = 0; filterItems(); });
        addWidget(itemSearchInput); filterItems(); setFocused(itemSearchInput); itemSearchInput.setFocused(true);
    }
    /**
     * A blank search shows the whole catalog; otherwise it keeps items whose search key contains
     * the text. The clamps keep the selection and scroll inside the new result count.
     */
    private void filterItems() {
        String search = itemSearchKey(itemSearchDraft).strip();
        itemResults = search.isEmpty() ? itemCatalog : itemCatalog.stream().filter(item -> item.search.contains(search)).toList();
        itemSelected = Math.clamp(itemSelected, 0, Math.max(0, itemResults.size() - 1));
        itemScroll = Math.clamp(itemScroll, 0, Math.max(0, itemResults.size() - itemVisibleRows()));
    }
    private void closeItemPicker() {
        itemPickerOpen = false;
        if (itemSearchInput != null) {
            itemSearchDraft = itemSearchInput.getValue(); itemSearchInput.setFocused(false); removeWidget(itemSearchInput); itemSearchInput = null;
        }
        setFocused(null);
    }
    /**
     * The selection returns to the picker's node. The undo snapshot and rebuild happen only when a
     * different item is picked.
     */
    private void chooseItem(int index) {
        if (index < 0 || index >= itemResults.size() || !menu.editable || waitingSave) return;
        if (!(at(itemPickerPath) instanceof CompoundTag node) || !node.getString("Getter").equals("inventory_item")) { closeItemPicker(); return; }
        String id = itemResults.get(index).id; selected = itemPickerPath;
        if (!id.equals(node.getString("Item"))) { remember(); node.putString("Item", id); closeItemPicker(); changed(); }
        else closeItemPicker();
    }
    /**
     * All clicks are consumed while open. Right and middle clicks are ignored, the top-right 20 px
     * box closes the picker, a row click chooses an item, and a click outside the panel closes it.
     */
    private boolean itemPickerClick(double x, double y, int button) {
        if (button != 0) return true;
        if (x >= itemPickerX + itemPickerWidth - 23 && x < itemPickerX + itemPickerWidth - 3 && y >= itemPickerY + 3 && y < itemPickerY + 22) { closeItemPicker(); return true; }
        if (itemSearchInput != null && itemSearchInput.isMouseOver(x, y)) { setFocused(itemSearchInput); itemSearchInput.setFocused(true); itemSearchInput.mouseClicked(x, y, button); return true; }
        if (x >= itemPickerX + 4 && x < itemPickerX + itemPickerWidth - 4 && y >= itemPickerY + 47 && y < itemPickerY + 47 + itemVisibleRows() * ROW) { chooseItem(itemScroll + (int) ((y - itemPickerY - 47D) / ROW)); return true; }
        if (x < itemPickerX || x >= itemPickerX + itemPickerWidth || y < itemPickerY || y >= itemPickerY + itemPickerHeight) closeItemPicker();
        return true;
    }
    /**
     * Draws the item icon and its name over the empty button label that comparisonInput left for
     * this purpose.
     */
    private void renderInventoryItemButton(GuiGraphics g) {
        if (inventoryItemButton == null || !(at(selected) instanceof CompoundTag node) || !node.getString("Getter").equals("inventory_item")) return;
        int x = inventoryItemButton.getX(), y = inventoryItemButton.getY();
        g.renderItem(new ItemStack(inventoryItem(node)), x + 2, y + 1);
        fit(g, Component.literal(inventoryItemName(node)), x + 22, y + 5, inventoryItemButton.getWidth() - 26, TEXT);
    }
    /**
     * Dims the whole GUI, then draws the panel, search box and visible rows. The hovered item's
     * tooltip comes last so it sits on top.
     */
    private void renderItemPicker(GuiGraphics g, int mx, int my) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0x99000000);
        g.fill(itemPickerX - 1, itemPickerY - 1, itemPickerX + itemPickerWidth + 1, itemPickerY + itemPickerHeight + 1, 0xFFD5B0EF);
        g.fill(itemPickerX, itemPickerY, itemPickerX + itemPickerWidth, itemPickerY + itemPickerHeight, 0xFF282631);
        fit(g, tr("inventory_choose"), itemPickerX + 7, itemPickerY + 8, itemPickerWidth - 36, TEXT);
        g.drawString(font, "X", itemPickerX + itemPickerWidth - 17, itemPickerY + 8, PURPLE, false);
        itemSearchInput.render(g, mx, my, 0F);
        int hovered = -1;
        for (int i = itemScroll; i < Math.min(itemResults.size(), itemScroll + itemVisibleRows()); i++) {
            ItemChoice item = itemResults.get(i); int y = itemPickerY + 47 + (i - itemScroll) * ROW; boolean hover = mx >= itemPickerX + 4 && mx < itemPickerX + itemPickerWidth - 4 && my >= y && my < y + ROW;
            if (hover) hovered = i; if (i == itemSelected || hover) g.fill(itemPickerX + 3, y, itemPickerX + itemPickerWidth - 3, y + ROW, 0xFF51425F);
            g.renderItem(new ItemStack(item.item), itemPickerX + 6, y + 2);
            fit(g, Component.literal(item.name), itemPickerX + 27, y + 6, itemPickerWidth - 34, TEXT);
        }
        if (itemResults.isEmpty()) fit(g, tr("inventory_no_results"), itemPickerX + 8, itemPickerY + 57, itemPickerWidth - 16, MUTED);
        fit(g, tr("inventory_results", itemResults.size()), itemPickerX + 7, itemPickerY + itemPickerHeight - 12, itemPickerWidth - 14, MUTED);
        // Scrollbar values are in pixels, so row counts and scroll are multiplied by ROW.
        scrollbar(g, itemPickerX + itemPickerWidth - 3, itemPickerY + 47, itemVisibleRows() * ROW, itemResults.size() * ROW, itemScroll * ROW);
        if (hovered >= 0) g.renderTooltip(font, new ItemStack(itemResults.get(hovered).item), mx, my);
    }

    /**
     * An empty kind lists all links. When none match, only a status is set, and the empty list
     * keeps the popup closed.
     */
    private void openPopup(String mode, String kind) { popup = menu.links.stream().filter(l -> kind.isEmpty() || l.kind().equals(kind)).toList(); popupMode = mode; popupPath = selected; popupScroll = 0; popupSelected = 0; if (popup.isEmpty()) { localStatus = "gui.industrial_facilities.camera.no_devices"; return; } layoutPopup(); }
    /**
     * The popup is as tall as its rows, bounded by the space left below its top, and never shorter
     * than one row. The scroll and selection are clamped to the current list.
     */
    private void layoutPopup() { popupWidth = Math.min(270, imageWidth - 20); popupHeight = Math.min(popup.size() * ROW, Math.max(ROW, imageHeight - 110)); popupX = leftPos + imageWidth - popupWidth - 10; popupY = topPos + 52; popupScroll = Math.clamp(popupScroll, 0, Math.max(0, popup.size() * ROW - popupHeight)); popupSelected = Math.clamp(popupSelected, 0, Math.max(0, popup.size() - 1)); }
    /**
     * The unlink button appears only for offline links, only in the devices list, and only when
     * the menu is editable.
     */
    private boolean showsUnlink(CameraMessages.Link link) { return popupMode.equals("devices") && menu.editable && !link.available(); }
    private int unlinkButtonX() { return popupX + popupWidth - UNLINK_WIDTH - 4; }
    /**
     * One unlink is in flight at a time. syncDeviceLinks clears the pending id once the server
     * answers.
     */
    private void unlinkDevice(CameraMessages.Link link) {
        if (!showsUnlink(link) || waitingSave || pendingUnlinkRequest != 0) return;
        localStatus = ""; pendingUnlinkRequest = nextRequest++;
        PacketDistributor.sendToServer(new CameraMessages.UnlinkOffline(menu.containerId, pendingUnlinkRequest, link.id()));
    }
    /**
     * In target mode, events take the link as Camera and everything else as Target. In devices
     * mode, a camera link opens a preview, and other links only report their name and online
     * state. The popup closes in every case.
     */
    private void chooseLink(CameraMessages.Link link) {
        if (popupMode.equals("target") && !waitingSave && menu.editable && at(popupPath) instanceof CompoundTag node) { remember(); node.putUUID(node.hasUUID("Camera") ? "Camera" : "Target", link.id()); selected = popupPath; changed(); }
        else if (popupMode.equals("preview") || (popupMode.equals("devices") && link.kind().equals("camera"))) previewLink(link);
        else localStatus = link.name() + " · " + tr(link.available() ? "online" : "offline").getString();
        popup = List.of();
    }
    /**
     * Reads the camera's current settings from the client-side block entity, so the chunk must be
     * loaded there.
     */
    private void previewLink(CameraMessages.Link link) {
        if (minecraft.level != null && minecraft.level.hasChunkAt(link.position()) && minecraft.level.getBlockEntity(link.position()) instanceof SecurityCameraEntity camera) { CameraUiClient.fieldPreview = new CameraUiClient.FieldPreview(link.position(), camera.range, camera.yaw, camera.pitch, camera.sweepEnabled, camera.sweepAngle, camera.sweepPeriodTicks); localStatus = tr("preview_for", link.name()).getString(); }
        else localStatus = "gui.industrial_facilities.camera.offline";
    }

    /**
     * Clicks are handled in priority order: the item picker, an open popup, palette presses,
     * canvas rows, and finally the normal widgets.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (itemPickerOpen) return itemPickerClick(x, y, button);
        // Inside the popup the row comes from the scrolled offset, and the unlink area takes
        // precedence over choosing. Clicks below the last row do nothing. A click outside only
        // closes the popup and is consumed.
        if (button == 0 && !popup.isEmpty()) { if (x >= popupX && x < popupX + popupWidth && y >= popupY && y < popupY + popupHeight) { int index = (int) (y - popupY + popupScroll) / ROW; if (index < popup.size()) { CameraMessages.Link link = popup.get(index); if (showsUnlink(link) && x >= unlinkButtonX() && x < unlinkButtonX() + UNLINK_WIDTH) unlinkDevice(link); else chooseLink(link); } return true; } popup = List.of(); return true; }
        if (menu.mode == CameraMenu.PROGRAM && button == 0) {
            // Pressing an enabled entry only arms a drag; the token is added on release. Pressing
            // one that needs entity context explains why instead.
            if (x >= paneX && x < paneX + paletteWidth && y >= paneY && y < paneY + paneHeight) { int index = (int) (y - paneY + paletteScroll) / ROW; if (index < PALETTE.size()) { Palette item = PALETTE.get(index); if (!item.heading && paletteEnabled(item.token)) { dragToken = item.token; dragPath = null; pressX = x; pressY = y; dragging = false; } else if (!item.heading && entityUnavailable(item.token)) localStatus = "gui.industrial_facilities.camera.entity_context_required"; } return true; }
            // The row is selected at once. Only event, if, action and wait rows can then be
            // dragged to move them.
            Row row = rowAt(x, y); if (row != null) { select(row); dragToken = null; dragPath = row.type.equals("event") || row.type.equals("if") || row.type.equals("action") || row.type.equals("wait") ? row.path : null; pressX = x; pressY = y; dragging = false; return true; }
        }
        boolean consumed = super.mouseClicked(x, y, button);
        // Keeps keyboard focus on the search box if a widget click tried to take it.
        if (itemPickerOpen && itemSearchInput != null) setFocused(itemSearchInput);
        return consumed;
    }
    /**
     * Dragging begins only after the pointer moves more than 4 px from the press point.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if (itemPickerOpen) return true; if (button == 0 && (dragToken != null || dragPath != null)) { if (Math.hypot(x - pressX, y - pressY) > 4D) dragging = true; return true; } return super.mouseDragged(x, y, button, dx, dy); }
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (itemPickerOpen) return true;
        // A release without movement counts as a click: a palette token is added and a row simply
        // stays selected. A dragged event token that lands on empty canvas space is added as well.
        if (button == 0 && (dragToken != null || dragPath != null)) { String token = dragToken, path = dragPath; boolean moved = dragging; dragToken = null; dragPath = null; dragging = false; if (moved) { Row row = rowAt(x, y); if (token != null && row == null && eventToken(token) && x >= canvasX && x < canvasX + canvasWidth && y >= paneY && y < paneY + paneHeight) editorAdd(token); else drop(token, path, row); } else if (token != null) editorAdd(token); return true; }
        return super.mouseReleased(x, y, button);
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The picker scrolls 3 rows per notch, the popup one row height of pixels, and each pane
        // two rows, 40 px.
        if (itemPickerOpen) { itemScroll = Math.clamp(itemScroll - (int) (vertical * 3D), 0, Math.max(0, itemResults.size() - itemVisibleRows())); return true; }
        if (!popup.isEmpty()) { popupScroll = Math.clamp(popupScroll - (int) (vertical * ROW), 0, Math.max(0, popup.size() * ROW - popupHeight)); return true; }
        if (menu.mode == CameraMenu.PROGRAM && y >= paneY && y < paneY + paneHeight) { if (x < canvasX) paletteScroll = Math.clamp(paletteScroll - (int) (vertical * ROW * 2D), 0, Math.max(0, PALETTE.size() * ROW - paneHeight)); else canvasScroll = Math.clamp(canvasScroll - (int) (vertical * ROW * 2D), 0, Math.max(0, rows.size() * ROW - paneHeight)); return true; }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // While the picker is open, Escape closes it, Enter picks the highlighted item, and the
        // arrow keys move the highlight and scroll it into view.
        if (itemPickerOpen) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { closeItemPicker(); return true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { chooseItem(itemSelected); return true; }
            if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
                itemSelected = Math.clamp(itemSelected + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, Math.max(0, itemResults.size() - 1));
                if (itemSelected < itemScroll) itemScroll = itemSelected;
                else if (itemSelected >= itemScroll + itemVisibleRows()) itemScroll = itemSelected - itemVisibleRows() + 1;
                return true;
            }
            // Other keys go to the search box; without one, the key is reported as unhandled.
            return itemSearchInput != null && itemSearchInput.keyPressed(key, scan, modifiers);
        }
        // The popup handles Escape, the arrow keys, Enter and, in devices mode, Delete. Any other
        // key falls through to the screen shortcuts below.
        if (!popup.isEmpty()) { if (key == GLFW.GLFW_KEY_ESCAPE) { popup = List.of(); return true; } if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) { popupSelected = Math.clamp(popupSelected + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, popup.size() - 1); popupScroll = Math.clamp(popupSelected * ROW, 0, Math.max(0, popup.size() * ROW - popupHeight)); return true; } if (key == GLFW.GLFW_KEY_ENTER) { chooseLink(popup.get(popupSelected)); return true; } if (key == GLFW.GLFW_KEY_DELETE && popupMode.equals("devices")) { unlinkDevice(popup.get(popupSelected)); return true; } }
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        // A focused text field receives keys before the shortcuts, so Delete or the arrow keys
        // edit its text instead of deleting or reselecting nodes.
        for (EditBox input : new EditBox[] { valueInput, durationInput, rangeInput, yawInput, pitchInput, sweepAngleInput, sweepPeriodInput, alertInput, resetInput }) if (input != null && input.isFocused()) return input.keyPressed(key, scan, modifiers);
        // Program shortcuts: Delete removes the selection, Ctrl+Z undoes, Page Up and Down scroll
        // one pane height, and the arrow keys step through rows. With no row selected, the arrow
        // keys start counting from row 0.
        if (menu.mode == CameraMenu.PROGRAM) { if (key == GLFW.GLFW_KEY_DELETE) { deleteSelected(); return true; } if (key == GLFW.GLFW_KEY_Z && hasControlDown()) { undo(); return true; } if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) { canvasScroll = Math.clamp(canvasScroll + (key == GLFW.GLFW_KEY_PAGE_DOWN ? paneHeight : -paneHeight), 0, Math.max(0, rows.size() * ROW - paneHeight)); return true; } if ((key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) && !rows.isEmpty()) { int current = 0; for (int i = 0; i < rows.size(); i++) if (rows.get(i).path.equals(selected)) { current = i; break; } select(rows.get(Math.clamp(current + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, rows.size() - 1))); revealSelected(); return true; } }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Cuts the text to the pixel width instead of wrapping it; a negative width draws nothing.
     */
    private void fit(GuiGraphics g, Component value, int x, int y, int w, int color) { g.drawString(font, font.plainSubstrByWidth(value.getString(), Math.max(0, w)), x, y, color, false); }
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) { g.fill(x, y, x + w, y + 1, color); g.fill(x, y + h - 1, x + w, y + h, color); g.fill(x, y, x + 1, y + h, color); g.fill(x + w - 1, y, x + w, y + h, color); }

    /**
     * Camera mode draws only the frame and its preview. Program mode draws both panes inside
     * scissor areas so partly scrolled rows are clipped.
     */
    @Override protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int x = leftPos, y = topPos; g.fill(x - 1, y - 1, x + imageWidth + 1, y + imageHeight + 1, 0xFF777582); g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF23232B); g.fill(x, y, x + imageWidth, y + 22, 0xFF58436F);
        if (menu.mode == CameraMenu.CAMERA) { renderCamera(g, partial); return; }
        g.fill(paneX, paneY, paneX + paletteWidth, paneY + paneHeight, 0xFF303039); g.fill(canvasX, paneY, canvasX + canvasWidth, paneY + paneHeight, 0xFF17181D);
        g.enableScissor(paneX, paneY, paneX + paletteWidth, paneY + paneHeight);
        // Rows fully outside the pane are skipped; the scissor trims the partly visible ones.
        for (int i = 0; i < PALETTE.size(); i++) { Palette item = PALETTE.get(i); int ry = paneY + i * ROW - paletteScroll; if (ry + ROW < paneY || ry > paneY + paneHeight) continue;
            if (item.heading) fit(g, tr(item.label), paneX + 4, ry + 6, paletteWidth - 8, PURPLE); else { g.fill(paneX + 3, ry + 2, paneX + paletteWidth - 5, ry + ROW - 1, paletteEnabled(item.token) ? item.color : 0xFF3B3B42); g.fill(paneX + 12, ry, paneX + 28, ry + 3, 0xFF303039); fit(g, tr(item.label), paneX + 7, ry + 6, paletteWidth - 15, paletteEnabled(item.token) ? TEXT : MUTED); } }
        g.disableScissor();
        g.enableScissor(canvasX, paneY, canvasX + canvasWidth, paneY + paneHeight);
        // The dot grid shifts by canvasScroll modulo 18, so it appears to scroll with the rows.
        for (int gx = canvasX + 8; gx < canvasX + canvasWidth; gx += 18) for (int gy = paneY + 8 - canvasScroll % 18; gy < paneY + paneHeight; gy += 18) g.fill(gx, gy, gx + 1, gy + 1, 0xFF383740);
        // Draws a bar from each if row down to the end row that shares its path, spanning the
        // whole block.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).type.equals("if")) { Row start = rows.get(i); for (int j = i + 1; j < rows.size(); j++) if (rows.get(j).type.equals("end") && rows.get(j).path.equals(start.path)) { int barX = canvasX + 4 + Math.min(start.depth, 6) * 11; g.fill(barX, paneY + i * ROW - canvasScroll + 3, barX + 3, paneY + (j + 1) * ROW - canvasScroll - 1, 0xFF654C7F); break; } }
        if (rows.isEmpty()) fit(g, tr(menu.links.stream().anyMatch(l -> l.kind().equals("camera")) ? "empty_program" : "link_camera_first"), canvasX + 10, paneY + 16, canvasWidth - 20, MUTED);
        for (int i = 0; i < rows.size(); i++) { Row row = rows.get(i); int ry = paneY + i * ROW - canvasScroll, rx = canvasX + 4 + Math.min(row.depth, 6) * 11, rw = Math.max(20, canvasX + canvasWidth - rx - 7); if (ry + ROW < paneY || ry > paneY + paneHeight) continue;
            int color = row.type.equals("event") ? eventColor(row.path) : row.type.equals("if") || row.type.equals("end") ? 0xFF654C7F : row.type.equals("expr") ? 0xFF345363 : row.type.equals("insert") ? 0xFF25242F : 0xFF494753;
            g.fill(rx, ry + 1, rx + rw, ry + ROW - 1, color); if (row.type.equals("if") || row.type.equals("event")) { g.fill(rx + 10, ry, rx + 26, ry + 4, 0xFF17181D); g.fill(rx, ry + 3, rx + 3, ry + ROW, color); }
            if (row.type.equals("expr")) { g.fill(rx, ry + 1, rx + 4, ry + 4, 0xFF17181D); g.fill(rx + rw - 4, ry + ROW - 4, rx + rw, ry + ROW - 1, 0xFF17181D); }
            // The current insertion point is outlined among the insert rows, and the selected node
            // gets its own outline. The end row shares its if's path and is left out, so the if is
            // not outlined twice.
            if (row.type.equals("insert") && row.insertion.equals(insertPath)) outline(g, rx, ry + 1, rw, 18, 0xFFAA87D0); if (row.path.equals(selected) && !row.type.equals("end")) outline(g, rx, ry, rw, ROW, 0xFFE0BEFF);
            fit(g, Component.literal(row.label), rx + 6, ry + 6, rw - 12, row.type.equals("insert") ? PURPLE : TEXT); }
        g.disableScissor(); scrollbar(g, paneX + paletteWidth - 3, paneY, paneHeight, PALETTE.size() * ROW, paletteScroll); scrollbar(g, canvasX + canvasWidth - 3, paneY, paneHeight, rows.size() * ROW, canvasScroll);
        g.fill(leftPos + 8, topPos + imageHeight - 87, leftPos + imageWidth - 8, topPos + imageHeight - 27, 0xFF2C2B34);
    }
    private int eventColor(String path) { return at(path) instanceof CompoundTag event ? switch (event.getString("Trigger")) { case "stage1" -> 0xFF64616D; case "stage2" -> 0xFF8A5B31; case "stage3" -> 0xFF874246; default -> 0xFF654C7F; } : 0xFF654C7F; }
    /**
     * The thumb height is proportional to the visible share, but at least 12 px. For example,
     * height 100 and full 400 give a 25 px thumb, and scroll 150 of 300 places it at 75 * 150 /
     * 300 = 37.
     */
    private static void scrollbar(GuiGraphics g, int x, int y, int height, int full, int scroll) { if (full <= height) return; int thumb = Math.max(12, height * height / full), offset = (height - thumb) * scroll / Math.max(1, full - height); g.fill(x, y + offset, x + 2, y + offset + thumb, 0xFF8C809F); }

    /**
     * Status keys ending in running, stopped or paused are normal states, not warnings.
     */
    private String runtimeWarning() { String value = menu.runtimeStatus; return value.isEmpty() || value.endsWith(".running") || value.endsWith(".stopped") || value.endsWith(".paused") ? "" : value; }
    /**
     * Status priority: invalid input, then entity context errors, then runtime warnings with any
     * recent action result, then saving, then local messages, then recent action status, then
     * unsaved changes, then the runtime status or a hint.
     */
    private String visibleStatus() {
        if (invalidNumber) return localStatus.equals("gui.industrial_facilities.camera.invalid_duration_input") || localStatus.equals("gui.industrial_facilities.camera.invalid_quantity") ? localStatus : "gui.industrial_facilities.camera.invalid_number";
        if (localStatus.equals("gui.industrial_facilities.camera.entity_context_required")) return localStatus;
        String warning = runtimeWarning(); if (!warning.isEmpty()) return text(warning).getString() + (actionTicks > 0 && !menu.status.isEmpty() ? " · " + text(menu.status).getString() : "");
        if (waitingSave) return "gui.industrial_facilities.camera.saving";
        if (!localStatus.isEmpty()) return localStatus;
        if (actionTicks > 0 && !menu.status.isEmpty()) return menu.status;
        if (dirty) return "gui.industrial_facilities.camera.unsaved";
        return menu.runtimeStatus.isEmpty() ? "gui.industrial_facilities.camera.editor_hint" : menu.runtimeStatus;
    }
    /**
     * Coordinates here are relative to the GUI origin. The selection info falls back to the
     * generic condition label when no row matches the selected path.
     */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        fit(g, title, 10, 7, imageWidth - 130, 0xFFFFFF); if (menu.mode == CameraMenu.CAMERA) { cameraLabels(g); return; }
        fit(g, text(runtimeWarning().isEmpty() ? tr(menu.running ? "running_label" : "paused_label").getString() : runtimeWarning()), imageWidth - 115, 7, 105, PURPLE);
        String info = selected.isEmpty() ? tr("selection_hint").getString() : rows.stream().filter(r -> r.path.equals(selected)).map(Row::label).findFirst().orElse(tr("condition").getString());
        fit(g, Component.literal(info), 12, imageHeight - 77, imageWidth - 130, TEXT); fit(g, text(visibleStatus()), 10, imageHeight - 17, imageWidth - 20, invalidNumber ? 0xEDB795 : MUTED);
    }
    /**
     * While the picker is open, the widgets underneath get the mouse far off-screen so they show
     * no hover. The picker then draws at z 400, above rendered item icons.
     */
    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, itemPickerOpen ? -10000 : mx, itemPickerOpen ? -10000 : my, partial);
        if (itemPickerOpen) {
            g.flush(); g.pose().pushPose();
            try {
                g.pose().translate(0f, 0f, 400f);
                renderItemPicker(g, mx, my); g.flush();
            } finally { g.pose().popPose(); }
            return;
        }
        // Row and palette tooltips show only when no popup is open. While dragging, a label box
        // follows the cursor with the token name or a move hint.
        if (menu.mode == CameraMenu.PROGRAM && popup.isEmpty()) { Row row = rowAt(mx, my); if (row != null && !dragging) g.renderTooltip(font, Component.literal(row.label), mx, my); if (mx >= paneX && mx < paneX + paletteWidth && my >= paneY && my < paneY + paneHeight) { int index = (my - paneY + paletteScroll) / ROW; if (index < PALETTE.size() && !PALETTE.get(index).heading) { Palette item = PALETTE.get(index); g.renderTooltip(font, entityUnavailable(item.token) ? font.split(tr("entity_context_required"), Math.min(300, imageWidth - 20)) : List.of(tr(item.label).getVisualOrderText()), mx, my); } } if (dragging) { String label = dragToken != null ? PALETTE.stream().filter(p -> p.token.equals(dragToken)).map(p -> tr(p.label).getString()).findFirst().orElse("") : tr("move").getString(); g.fill(mx + 8, my + 8, mx + 18 + font.width(label), my + 27, 0xEE58436F); g.drawString(font, label, mx + 13, my + 14, TEXT, false); } }
        renderInventoryItemButton(g);
        if (!popup.isEmpty()) renderPopup(g, mx, my);
        // An event node means the field holds the empty-event delay; otherwise it is a wait
        // duration.
        if (durationInput != null && durationInput.isMouseOver(mx, my)) g.renderTooltip(font, font.split(tr(at(selected) instanceof CompoundTag node && node.hasUUID("Camera") ? "empty_delay" : "wait_duration"), Math.min(300, imageWidth - 20)), mx, my);
        // Hovering the status line shows its full text wrapped, since the line itself is cut to
        // width.
        if (mx >= leftPos + 8 && mx < leftPos + imageWidth - 8 && my >= topPos + imageHeight - 23 && my < topPos + imageHeight - 5) { String status = menu.mode == CameraMenu.PROGRAM ? visibleStatus() : localStatus.isEmpty() ? menu.status : localStatus; if (!status.isEmpty()) g.renderTooltip(font, font.split(text(status), Math.min(360, imageWidth - 20)), mx, my); }
    }
    /**
     * Rows come from the scrolled offset and are clipped to the popup. A row is highlighted if it
     * is the keyboard selection or under the mouse.
     */
    private void renderPopup(GuiGraphics g, int mx, int my) {
        g.fill(popupX - 1, popupY - 1, popupX + popupWidth + 1, popupY + popupHeight + 1, 0xFFE0C0FF); g.fill(popupX, popupY, popupX + popupWidth, popupY + popupHeight, 0xFF292632); g.enableScissor(popupX, popupY, popupX + popupWidth, popupY + popupHeight);
        CameraMessages.Link hoveredLink = null;
        for (int i = 0; i < popup.size(); i++) {
            CameraMessages.Link link = popup.get(i); int ry = popupY + i * ROW - popupScroll; if (ry + ROW < popupY || ry > popupY + popupHeight) continue;
            if (mx >= popupX && mx < popupX + popupWidth && my >= Math.max(ry, popupY) && my < Math.min(ry + ROW, popupY + popupHeight)) hoveredLink = link;
            if (i == popupSelected || (mx >= popupX && mx < popupX + popupWidth && my >= ry && my < ry + ROW)) g.fill(popupX + 1, ry, popupX + popupWidth - 1, ry + ROW, 0xFF51425F);
            boolean unlink = showsUnlink(link);
            fit(g, Component.literal(link.name() + " · " + tr(link.available() ? "online" : "offline").getString()), popupX + 6, ry + 6, popupWidth - 12 - (unlink ? UNLINK_WIDTH : 0), link.available() ? TEXT : MUTED);
            if (unlink) {
                // The unlink button shows as disabled while a save or another unlink is pending.
                int x = unlinkButtonX(); boolean enabled = !waitingSave && pendingUnlinkRequest == 0, hovered = enabled && mx >= x && mx < x + UNLINK_WIDTH && my >= ry && my < ry + ROW;
                g.fill(x, ry + 2, x + UNLINK_WIDTH, ry + ROW - 2, hovered ? 0xFF794851 : 0xFF4E363E);
                fit(g, tr("unlink_device"), x + 4, ry + 6, UNLINK_WIDTH - 8, enabled ? TEXT : MUTED);
            }
        }
        g.disableScissor();
        // The position tooltip appears only in devices mode, and not while the mouse is over the
        // unlink column.
        if (hoveredLink != null && popupMode.equals("devices") && mx < unlinkButtonX()) {
            CameraMessages.Link link = hoveredLink;
            g.renderTooltip(font, java.util.List.of(Component.literal(link.name()).getVisualOrderText(), Component.literal(link.position().toShortString()).getVisualOrderText()), mx, my);
        }
    }

    /**
     * Lays out three equal columns. For example, imageWidth 980 gives w = 313 px, with the fields
     * at x 10, 323 and 636.
     */
    private void cameraControls() {
        int w = Math.max(48, (imageWidth - 40) / 3);
        rangeInput = configField(10, 43, w, rangeDraft, tr("range"), value -> rangeDraft = value);
        yawInput = configField(20 + w, 43, w, yawDraft, tr("yaw"), value -> yawDraft = value);
        pitchInput = configField(30 + w * 2, 43, w, pitchDraft, tr("pitch"), value -> pitchDraft = value);
        sweepToggleButton = button(10, 82, w, 18, tr(sweepDraft ? "sweep_on" : "sweep_off"), b -> {
            if (configWaiting) return;
            sweepDraft = !sweepDraft; configDirty = true; updateCameraControls(); if (showField) updateField();
        });
        sweepToggleButton.setTooltip(Tooltip.create(tr("sweep_hint")));
        sweepAngleInput = configField(20 + w, 82, w, sweepAngleDraft, tr("sweep_angle"), value -> sweepAngleDraft = value);
        sweepPeriodInput = configField(30 + w * 2, 82, w, sweepPeriodDraft, tr("sweep_period"), value -> sweepPeriodDraft = value);
        stagesToggleButton = button(10, 121, w, 18, tr(stagesDraft ? "stages_on" : "stages_off"), b -> {
            if (configWaiting) return;
            stagesDraft = !stagesDraft; configDirty = true; updateCameraControls();
        });
        stagesToggleButton.setTooltip(Tooltip.create(tr("stages_hint")));
        // The delay fields give up room for a unit button: unitWidth = min(36, w/3), so w = 313
        // leaves a 274 px value field.
        int unitWidth = Math.min(36, w / 3), valueWidth = w - unitWidth - 3;
        alertInput = configField(20 + w, 121, valueWidth, alertDraft, tr("alert_delay"), value -> alertDraft = value);
        alertUnitButton = button(23 + w + valueWidth, 121, unitWidth, 18, tr(alertUnit.equals("minutes") ? "unit_minutes_short" : "unit_seconds_short"), b -> switchConfigUnit(true));
        resetInput = configField(30 + w * 2, 121, valueWidth, resetDraft, tr("reset_delay"), value -> resetDraft = value);
        resetUnitButton = button(33 + w * 2 + valueWidth, 121, unitWidth, 18, tr(resetUnit.equals("minutes") ? "unit_minutes_short" : "unit_seconds_short"), b -> switchConfigUnit(false));
        alertInput.setTooltip(Tooltip.create(tr("alert_delay_hint")));
        resetInput.setTooltip(Tooltip.create(tr("reset_delay_hint")));
        haloToggleButton = button(10, 149, w, 18, tr(haloDraft ? "halo_on" : "halo_off"), b -> {
            if (configWaiting) return;
            haloDraft = !haloDraft; configDirty = true; updateCameraControls();
        });
        haloToggleButton.setTooltip(Tooltip.create(tr("halo_hint")));
        int bw = (imageWidth - 24) / 2;
        applyConfigButton = button(10, imageHeight - 49, bw, 20, fittedLabel("apply", "apply_short", bw), b -> applyCamera());
        applyConfigButton.setTooltip(Tooltip.create(tr("apply")));
        // Turning the preview off clears the shared preview; turning it on shows the typed
        // settings at once.
        fieldPreviewButton = button(14 + bw, imageHeight - 49, bw, 20, fittedLabel("field_preview", "preview_short", bw), b -> { showField = !showField; if (!showField) CameraUiClient.fieldPreview = null; else updateField(); });
        fieldPreviewButton.setTooltip(Tooltip.create(tr("field_preview")));
        updateCameraControls();
    }
    /**
     * Toggle labels follow the drafts. Every input locks while a config request is pending. Apply
     * needs unsent changes and all values parsing within their ranges.
     */
    private void updateCameraControls() {
        if (menu.mode != CameraMenu.CAMERA || stagesToggleButton == null) return;
        boolean edit = menu.editable && !configWaiting;
        sweepToggleButton.setMessage(tr(sweepDraft ? "sweep_on" : "sweep_off"));
        stagesToggleButton.setMessage(tr(stagesDraft ? "stages_on" : "stages_off"));
        haloToggleButton.setMessage(tr(haloDraft ? "halo_on" : "halo_off"));
        for (EditBox input : new EditBox[] { rangeInput, yawInput, pitchInput, sweepAngleInput, sweepPeriodInput, alertInput, resetInput })
            if (input != null) input.setEditable(edit);
        for (Button button : new Button[] { sweepToggleButton, stagesToggleButton, haloToggleButton, alertUnitButton, resetUnitButton }) button.active = edit;
        alertUnitButton.setMessage(tr(alertUnit.equals("minutes") ? "unit_minutes_short" : "unit_seconds_short"));
        resetUnitButton.setMessage(tr(resetUnit.equals("minutes") ? "unit_minutes_short" : "unit_seconds_short"));
        applyConfigButton.active = edit && configDirty && parsedCamera() != null && parsedTicks(alertDraft, alertUnit, 1) != null && parsedTicks(resetDraft, resetUnit, 0) != null;
    }
    /**
     * Converts the typed amount to ticks with half-up rounding and accepts minimum to
     * MAX_STAGE_TICKS. For example, "2" in minutes gives 2400, and "0.01" in seconds rounds to 0,
     * which fails the alert minimum of 1.
     */
    private static Integer parsedTicks(String value, String unit, int minimum) {
        try {
            BigDecimal ticks = new BigDecimal(value.replace(',', '.')).multiply(BigDecimal.valueOf(unit.equals("minutes") ? 1200L : 20L)).setScale(0, RoundingMode.HALF_UP);
            return ticks.compareTo(BigDecimal.valueOf(minimum)) >= 0 && ticks.compareTo(BigDecimal.valueOf(SecurityCameraEntity.MAX_STAGE_TICKS)) <= 0 ? ticks.intValueExact() : null;
        } catch (ArithmeticException | NumberFormatException ignored) { return null; }
    }
    /**
     * Only a valid value can switch units; it is converted so the duration stays the same. For
     * example, "90" seconds is 1800 ticks, which shows as "1.5" minutes.
     */
    private void switchConfigUnit(boolean alert) {
        if (configWaiting) return;
        String unit = alert ? alertUnit : resetUnit; Integer ticks = parsedTicks(alert ? alertDraft : resetDraft, unit, alert ? 1 : 0);
        if (ticks == null) { localStatus = "gui.industrial_facilities.camera.invalid_settings"; return; }
        String next = unit.equals("seconds") ? "minutes" : "seconds"; updatingConfig = true;
        if (alert) { alertUnit = next; alertDraft = formatTicks(ticks, next); alertInput.setValue(alertDraft); }
        else { resetUnit = next; resetDraft = formatTicks(ticks, next); resetInput.setValue(resetDraft); }
        updatingConfig = false; updateCameraControls();
    }
    /**
     * Fields hold at most 8 characters of signed decimal text. While a request is pending, typing
     * is ignored, but writes the code makes itself still update the drafts.
     */
    private EditBox configField(int x, int y, int width, String value, Component label, Consumer<String> setter) {
        EditBox input = new EditBox(font, leftPos + x, topPos + y, width, 18, label);
        input.setMaxLength(8); input.setValue(value); input.setFilter(s -> s.matches("[+-]?[0-9]*([.,][0-9]*)?"));
        input.setResponder(s -> { if (!configWaiting || updatingConfig) { setter.accept(s); if (!updatingConfig) configDirty = true; updateCameraControls(); if (showField) updateField(); } });
        addRenderableWidget(input); return input;
    }
    private record CameraSettings(int range, float yaw, float pitch, float sweepAngle, int sweepPeriodTicks) {}
    /**
     * Range must be a whole number from 1 to 16, because Integer.parseInt rejects "16.0". Yaw runs
     * from -180 to 180, pitch from -80 to 80, and the sweep angle from 0 to 90. The period is in
     * seconds, 2 to 120, stored as ticks, so 8 becomes 160.
     */
    private CameraSettings parsedCamera() {
        try {
            int range = Integer.parseInt(rangeDraft); float yaw = Float.parseFloat(yawDraft.replace(',', '.')), pitch = Float.parseFloat(pitchDraft.replace(',', '.'));
            float angle = Float.parseFloat(sweepAngleDraft.replace(',', '.')); double period = Double.parseDouble(sweepPeriodDraft.replace(',', '.'));
            return range >= 1 && range <= 16 && Float.isFinite(yaw) && Float.isFinite(pitch) && yaw >= -180F && yaw <= 180F && pitch >= -80F && pitch <= 80F
                    && Float.isFinite(angle) && angle >= 0F && angle <= 90F && Double.isFinite(period) && period >= 2D && period <= 120D
                    ? new CameraSettings(range, yaw, pitch, angle, (int) Math.round(period * 20D)) : null;
        } catch (NumberFormatException ignored) { return null; }
    }
    /**
     * All settings travel in one action and are applied together. The waiting state then locks the
     * form until syncCameraSettings sees this request id answered.
     */
    private void applyCamera() {
        CameraSettings settings = parsedCamera();
        Integer alert = parsedTicks(alertDraft, alertUnit, 1);
        Integer reset = parsedTicks(resetDraft, resetUnit, 0);
        if (configWaiting || !menu.editable) return;
        if (settings == null || alert == null || reset == null) { localStatus = "gui.industrial_facilities.camera.invalid_settings"; return; }
        localStatus = ""; pendingConfigRequest = nextRequest++; configWaiting = true;
        PacketDistributor.sendToServer(new CameraMessages.Action(menu.containerId, CameraMenu.CONFIGURE, 0, settings.range(), settings.yaw(), settings.pitch(), CameraMenu.emptyProgram(), pendingConfigRequest, sweepDraft, settings.sweepAngle(), settings.sweepPeriodTicks(), stagesDraft, alert, reset, haloDraft));
        updateCameraControls();
    }
    /**
     * An unparsable form leaves the previous preview in place.
     */
    private void updateField() { CameraSettings settings = parsedCamera(); if (settings != null) CameraUiClient.fieldPreview = fieldPreview(settings); }
    private CameraUiClient.FieldPreview fieldPreview(CameraSettings settings) { return new CameraUiClient.FieldPreview(menu.position, settings.range(), settings.yaw(), settings.pitch(), sweepDraft, settings.sweepAngle(), settings.sweepPeriodTicks()); }
    /**
     * Steps from one end to the other with an integer error term and plots one pixel per step, so
     * lines in any direction stay connected.
     */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1, dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1, err = dx + dy;
        while (true) { g.fill(x0, y0, x0 + 1, y0 + 1, color); if (x0 == x1 && y0 == y1) break; int twice = 2 * err; if (twice >= dy) { err += dy; x0 += sx; } if (twice <= dx) { err += dx; y0 += sy; } }
    }
    /**
     * Draws a top-down map scaled so 16 blocks fill 43% of the smaller side. For example, a 960 by
     * 360 area gives 9.675 px per block. Crosses mark every 4 blocks, and the heading comes from
     * previewYaw, so a sweeping camera animates.
     */
    private void renderCamera(GuiGraphics g, float partial) {
        int px = leftPos + 10, py = topPos + 183, pw = imageWidth - 20, ph = imageHeight - 260; if (ph < 18) return;
        g.fill(px, py, px + pw, py + ph, 0xFF17181D); CameraSettings settings = parsedCamera(); if (settings == null) return;
        double heading = Math.toRadians(CameraUiClient.previewYaw(fieldPreview(settings), partial)); double scale = Math.min(pw, ph) * 0.43D / 16D;
        int cx = px + pw / 2, cy = py + ph / 2;
        for (int range = 4; range <= 16; range += 4) { int rr = (int) (range * scale); g.hLine(cx - rr, cx + rr, cy, 0xFF3D364A); g.vLine(cx, cy - rr, cy + rr, 0xFF3D364A); }
        // Sweep limits are drawn at yaw ± (sweepAngle + 45), which is where the outer field edges
        // reach at each end of the sweep.
        if (sweepDraft) for (int side : new int[] {-1, 1}) {
            double edge = Math.toRadians(settings.yaw() + side * (settings.sweepAngle() + 45F));
            line(g, cx, cy, cx + (int) (Math.sin(edge) * settings.range() * scale), cy - (int) (Math.cos(edge) * settings.range() * scale), 0xFF665276);
        }
        // Edges of the 90 degree field of view, a quarter turn of PI/4 on each side of the heading.
        int ax = cx + (int) (Math.sin(heading - Math.PI / 4D) * settings.range() * scale), ay = cy - (int) (Math.cos(heading - Math.PI / 4D) * settings.range() * scale);
        int bx = cx + (int) (Math.sin(heading + Math.PI / 4D) * settings.range() * scale), by = cy - (int) (Math.cos(heading + Math.PI / 4D) * settings.range() * scale);
        line(g, cx, cy, ax, ay, 0xFFC29AEC); line(g, cx, cy, bx, by, 0xFFC29AEC); line(g, ax, ay, bx, by, 0xFF82639D); g.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFD9B9FF);
    }
    /**
     * The column positions repeat the layout in cameraControls, so each label sits above its
     * field.
     */
    private void cameraLabels(GuiGraphics g) {
        int w = Math.max(48, (imageWidth - 40) / 3); fit(g, tr("range"), 10, 30, w, MUTED); fit(g, tr("yaw"), 20 + w, 30, w, MUTED); fit(g, tr("pitch"), 30 + w * 2, 30, w, MUTED);
        fit(g, tr("sweep"), 10, 69, w, MUTED); fit(g, tr("sweep_angle"), 20 + w, 69, w, MUTED); fit(g, tr("sweep_period"), 30 + w * 2, 69, w, MUTED);
        fit(g, tr("stages"), 10, 108, w, MUTED); fit(g, tr("alert_delay"), 20 + w, 108, w, MUTED); fit(g, tr("reset_delay"), 30 + w * 2, 108, w, MUTED);
        int color = menu.stage == 3 ? 0xF08083 : menu.stage == 2 ? 0xF0BA72 : 0xE7E3DA;
        fit(g, tr("stage_live", tr("stage" + menu.stage)), 20 + w, 148, imageWidth - 30 - w, color);
        // In stage 2 with occupancy, the text counts down to the alert. In a higher stage during
        // quiet time, it counts down to the reset. Otherwise it shows a general hint, or notes
        // that stages are off.
        String timer = menu.stagesEnabled && menu.stage == 2 && menu.occupiedTicks > 0 ? tr("alert_remaining", formatTicks(Math.max(0, menu.alertTicks - menu.occupiedTicks), "seconds")).getString()
                : menu.stagesEnabled && menu.stage > 1 && menu.quietTicks > 0 ? tr("reset_remaining", formatTicks(Math.max(0, menu.resetTicks - menu.quietTicks), "seconds")).getString()
                : tr(menu.stagesEnabled ? "stages_common_timer" : "stages_disabled_hint").getString();
        fit(g, Component.literal(timer), 20 + w, 160, imageWidth - 30 - w, MUTED);
        fit(g, tr("fov"), 14, 174, imageWidth - 28, PURPLE);
        fit(g, tr("occlusion"), 10, imageHeight - 68, imageWidth - 20, MUTED);
        fit(g, text(configWaiting ? "gui.industrial_facilities.camera.saving" : localStatus.isEmpty() ? menu.status : localStatus), 10, imageHeight - 17, imageWidth - 20, MUTED);
    }
    /**
     * Clears the shared field preview so it does not stay visible after the screen closes.
     */
    @Override public void removed() { CameraUiClient.fieldPreview = null; super.removed(); }
}
