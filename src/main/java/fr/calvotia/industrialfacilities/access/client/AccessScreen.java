/*
 * Client-side container screen for an access menu, built in one of several layouts chosen by
 * menu.mode: badge/frequency encoder, reader, door, or a control mode with an optional duration.
 * init sizes the panel from the window, lets super.init centre it, then creates the widgets for
 * the mode; refresh runs at the end of init and on every container tick to copy menu state into
 * labels, field values and active or visible flags. User actions mostly leave as packets: send
 * wraps an AccessMessages.Action with the container id, frequency actions send
 * FrequencyContent.Encode, device unlinks send UnlinkDevice, and the encoder tabs use inventory
 * button clicks. Text typed into fields is mirrored into draft strings, so a resize, which reruns
 * init and recreates every widget, restores what the user had typed. In encoder mode the badge and
 * frequency widgets are separate lists whose visibility follows the menu's current tab.
 */
package fr.calvotia.industrialfacilities.access.client;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.access.ui.AccessMessages;
import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.frequency.FrequencyContent;
import fr.calvotia.industrialfacilities.frequency.FrequencyEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class AccessScreen extends AbstractContainerScreen<AccessMenu> {
    /**
     * Label colours as plain RGB values, passed straight to drawString.
     */
    private static final int TEXT = 0xDDE3E6, MUTED = 0x97A6AE, ACCENT = 0x7BD3DB;
    /**
     * Pixel offsets relative to the panel's top-left corner; CHIP_Y is the row shared by all
     * frequency chip slots.
     */
    private static final int ENCODER_MARGIN = 14, CHIP_Y = 47, FREQUENCY_BUTTON_HEIGHT = 17;
    /**
     * compact is set when the encoder's inventory starts above y 202, compactControls when the
     * window is under 352 by 296; the two confirm flags turn the clear buttons into two-click
     * actions.
     */
    private boolean compact, compactControls, confirmClearLinks, confirmClearBadge;
    /**
     * selectedLevel is the master level chosen locally, 1 to 5, and only leaves the client through
     * the make_master button; codeCursor indexes the badge's code list for the next_code button.
     */
    private int inventoryX, inventoryY, frequencyFormX, frequencyStep, selectedLevel = 1, codeCursor;
    private EditBox codeInput, limitInput, codeDisplay, nameInput;
    /**
     * Drafts outlive the EditBoxes, which init recreates, so typed text survives a resize;
     * lastCode is the reader code last written into the display field.
     */
    private String codeDraft = "", limitDraft = "0", lastCode = "", nameDraft = "", lastCustomName = "";
    /**
     * nameDirty marks a pending edit that differs from the badge's current custom name;
     * updatingName is raised while the screen itself writes the field, so the responder does not
     * count that as an edit.
     */
    private boolean nameDirty, updatingName;
    /**
     * Copy of the badge seen by the previous refreshName, used to detect insertion, removal or a
     * different badge.
     */
    private ItemStack observedNameBadge = ItemStack.EMPTY;
    private Button clearLinks, clearBadge, redstone, nextCode, renameBadge, bankSharing, cameraAutomation, openingHeight, forcedClosing;
    private EditBox irisPercent;
    private Button applyIrisPercent;
    /**
     * Starts at -1 so the first refresh always writes the menu's percentage into the field.
     */
    private int lastIrisPercent = -1;
    private EditBox duration;
    private Button applyDuration;
    private int lastDuration;
    private boolean showingDevices;
    private Button devicesButton;
    private TerminalLinkList deviceList;
    /**
     * settings holds the widgets hidden while the device list is open; badgeWidgets and
     * frequencyWidgets are the two encoder tab groups.
     */
    private List<AbstractWidget> settings = java.util.List.of();
    private List<AbstractWidget> badgeWidgets = java.util.List.of();
    private List<AbstractWidget> frequencyWidgets = java.util.List.of();
    private Button badgesTab, frequenciesTab, encodePublic, encodePrivate, duplicateChip,
            renameChip, encodeSelection, chipMode;
    /**
     * Sent to the server as its ordinal with each encode request.
     */
    private FrequencyChip.Mode selectedChipMode = FrequencyChip.Mode.BOTH;
    /**
     * Copy of the template slot's stack from the last refresh, so the form is only reloaded when
     * the template changes.
     */
    private ItemStack observedChip = ItemStack.EMPTY;
    private FrequencyCataloguePanel cataloguePanel;
    private EditBox frequencyNumber, frequencyName;
    private String frequencyDraft = "", frequencyNameDraft = "";
    private boolean showingFrequencies;
    /**
     * Groups used to enable widgets in bulk; init clears them because each init builds a new set
     * of widgets.
     */
    private final List<Button> readerLevels = new ArrayList<>(), masterLevels = new ArrayList<>(), ownerButtons = new ArrayList<>(), encodingButtons = new ArrayList<>();

    /**
     * The size set here is replaced in init, which recomputes it from the window size.
     */
    public AccessScreen(AccessMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 340;
        imageHeight = 218;
    }

    private static Component tr(String key, Object... args) { return Component.translatable("gui.industrial_facilities.access." + key, args); }
    /**
     * Menu status may be a translation key or raw text: strings under the mod's gui prefix are
     * translated, anything else is shown literally.
     */
    private static Component status(String text) { return text.startsWith("gui.industrial_facilities.") ? Component.translatable(text) : Component.literal(text); }

    /**
     * Positions are given relative to the panel and shifted by leftPos and topPos, so this is only
     * valid after super.init has set them.
     */
    private Button button(int x, int y, int width, int height, Component text, Button.OnPress action) {
        return addRenderableWidget(TerminalGui.button(leftPos + x, topPos + y, width, height, text, action));
    }

    /**
     * The server decides what the action number and the string and int arguments mean; the
     * container id ties the packet to this open menu.
     */
    private void send(int action, String code, int value) {
        PacketDistributor.sendToServer(new AccessMessages.Action(menu.containerId, action, code, value));
    }

    @Override protected void init() {
        // Narrow or short windows switch to smaller control widths across all modes.
        compactControls = width < 352 || height < 296;
        imageWidth = compactControls ? 300 : 340;
        imageHeight = 218;
        // The reader panel grows with the window within 218 to 246; a window 250 high gives 238.
        if (menu.mode == AccessMenu.READER) imageHeight = Math.clamp(height - 12, 218, 246);
        if (menu.mode == AccessMenu.ENCODER) {
            // Example for a 400 by 300 window: panel 384 by 288, inventoryX (384 - 160) / 2 = 112,
            // inventoryY 210, so compact is false, frequencyFormX max(148, 188) = 188, and
            // frequencyStep clamp((210 - 63) / 6, 16, 29) = 24.
            imageWidth = Math.clamp(width - 16, 300, 448);
            imageHeight = Math.clamp(height - 12, 224, 330);
            inventoryX = (imageWidth - 160) / 2;
            inventoryY = imageHeight - 78;
            compact = inventoryY < 202;
            frequencyFormX = Math.max(148, imageWidth / 2 - 4);
            frequencyStep = Math.clamp((inventoryY - (compact ? 52 : 63)) / 6, 16, 29);
            // Chip slots are centred in equal columns across the frequency form
            int[] chipX = new int[FrequencyEncoding.SLOTS];
            int formWidth = imageWidth - ENCODER_MARGIN - frequencyFormX;
            for (var i = 0; i < chipX.length; i++) {
                // Slot i is centred at (2i + 1) / (2n) of the form width, and 8 is subtracted so
                // the 16-pixel slot, not its corner, sits on that centre.
                chipX[i] = frequencyFormX + formWidth * (i * 2 + 1) / (chipX.length * 2) - 8;
            }
            // Slot positions are set on the menu before anything renders, because renderBg and the
            // caption labels read slot.x and slot.y.
            menu.layoutEncoderSlots((inventoryX - 4) / 2, inventoryX, inventoryY, chipX, CHIP_Y);
        }
        // Cleared so refresh skips the device list until this init builds a new one for a mode
        // that shows devices.
        deviceList = null;
        // super.init centres the panel using the imageWidth and imageHeight computed above and
        // clears the old widgets, so the mode widgets must be created after it.
        super.init();
        ownerButtons.clear();
        readerLevels.clear();
        masterLevels.clear();
        encodingButtons.clear();
        if (menu.mode == AccessMenu.ENCODER) initEncoderTabs();
        else if (menu.mode == AccessMenu.READER) initReader();
        else if (menu.mode == AccessMenu.DOOR) initDoor();
        else initControl();
        // The settings snapshot holds every widget created so far and is taken before the device
        // list adds its own, so toggling it hides only the settings view.
        if (menu.showsDevices()) {
            settings = children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
            // The device list adds its widgets through this screen, sends UnlinkDevice with the
            // link's id and position when one is removed, and returns to the settings view through
            // showDevices(false).
            deviceList = new TerminalLinkList(leftPos, topPos, imageWidth, imageHeight, widget -> addRenderableWidget(widget), link -> PacketDistributor.sendToServer(new AccessMessages.UnlinkDevice(menu.containerId, link.id(), link.position())), () -> showDevices(false));
            // Reapplies the previous view, so a resize while the device list is open keeps it
            // open.
            showDevices(showingDevices);
        }
        // Runs once here so labels and states are right before the first tick.
        refresh();
    }

    private static Component controlText(String key, Object... args) {
        return Component.translatable("gui.industrial_facilities.terminal_control." + key, args);
    }

    private void initControl() {
        // Only BUTTON mode has a duration row; other control modes get just the link controls.
        if (menu.mode == AccessMenu.BUTTON) initDuration(87, AccessMenu.BUTTON_SECONDS);
        initLinkControls();
    }

    /**
     * Shared by the reader and button modes; the action argument selects which menu setting the
     * apply button changes.
     */
    private void initDuration(int y, int action) {
        // Forces refreshDuration to load the menu's current value into the new field.
        lastDuration = -1;
        duration = field(14, y, 76, 20, menu.mode == AccessMenu.READER ? tr("open_seconds") : controlText("seconds"));
        duration.setMaxLength(3);
        // Digits only, empty allowed; the apply button's parseInt runs only while refreshDuration
        // has found a value between 1 and 300, so it gets digits.
        duration.setFilter(value -> value.matches("[0-9]{0,3}"));
        // Every keystroke re-checks whether the apply button may be pressed.
        duration.setResponder(value -> refreshDuration());
        applyDuration = button(98, y, 92, 20, tr("apply_iris_opening"),
                button -> send(action, "", Integer.parseInt(duration.getValue())));
        duration.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                controlText("range")));
    }

    private void refreshDuration() {
        if (duration == null || applyDuration == null) return;
        // Reader mode reads openSeconds, button mode buttonSeconds.
        int seconds = menu.mode == AccessMenu.READER ? menu.openSeconds.get() : menu.buttonSeconds.get();
        // The field is rewritten only when the menu value changes, so typing is not overwritten on
        // each tick; with the menu at 5 and the user typing 12, the field keeps 12 until the
        // server reports 12 as well.
        if (seconds > 0 && seconds != lastDuration) {
            lastDuration = seconds;
            duration.setValue(Integer.toString(seconds));
        }
        String value = duration.getValue();
        // An empty field counts as 0, which keeps apply disabled.
        int entered = value.isEmpty() ? 0 : Integer.parseInt(value);
        duration.setEditable(menu.editable);
        applyDuration.active = menu.editable && entered >= 1 && entered <= 300;
    }

    private EditBox field(int x, int y, int w, int h, Component narration) {
        EditBox box = new EditBox(font, leftPos + x, topPos + y, w, h, narration);
        box.setTextColor(TEXT);
        return addRenderableWidget(box);
    }

    private void initReader() {
        // Read-only display of the reader's code, kept in sync by refresh through lastCode.
        codeDisplay = field(14, 48, imageWidth - 28, 18, tr("code"));
        codeDisplay.setMaxLength(64);
        codeDisplay.setEditable(false);
        codeDisplay.setValue(menu.code);
        lastCode = menu.code;
        // Copies nothing while the reader has no code.
        button(14, 72, 110, 20, tr("copy_code"), button -> {
            if (!menu.code.isEmpty()) minecraft.keyboardHandler.setClipboard(menu.code);
        });
        // Five level buttons at a 48-pixel pitch; their row is min(132, imageHeight - 108), so 110
        // for a 218-high panel and 132 once the panel reaches 240.
        for (int i = 1; i <= 5; i++) {
            // A per-iteration copy, since the lambda needs an effectively final value.
            int level = i;
            Button b = button(14 + (i - 1) * 48, Math.min(132, imageHeight - 108), 44, 20,
                    Component.literal(Integer.toString(i)), v -> send(AccessMenu.SET_LEVEL, "", level));
            readerLevels.add(b);
            ownerButtons.add(b);
        }
        initDuration(imageHeight - 72, AccessMenu.OPEN_SECONDS);
        initLinkControls();
        clearLinks.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                tr("clear_links_hint")));
    }

    private void initLinkControls() {
        // The row gives two equal buttons with the close button at the right edge: at width 340, w
        // = 113, so devices starts at 14, clear at 131 and close at 252; the reader puts the row
        // 44 above its bottom, other modes at y 162.
        int w = (imageWidth - 114) / 2, y = menu.mode == AccessMenu.READER ? imageHeight - 44 : 162;
        devicesButton = button(14, y, w, 20, tr("devices"), b -> showDevices(true));
        // The first click only arms the button and relabels it; the second click sends CLEAR_LINKS
        // and resets it.
        clearLinks = button(18 + w, y, w, 20, tr("clear_links"), b -> {
            if (!confirmClearLinks) { confirmClearLinks = true; b.setMessage(tr("confirm")); }
            else { send(AccessMenu.CLEAR_LINKS, "", 0); confirmClearLinks = false; b.setMessage(tr("clear_links")); }
        });
        ownerButtons.add(clearLinks);
        button(imageWidth - 88, y, 74, 20, tr("close"), b -> onClose());
    }

    /**
     * Focus is dropped first so a text field that becomes hidden cannot keep receiving keys.
     */
    private void showDevices(boolean value) {
        if (getFocused() != null) getFocused().setFocused(false);
        setFocused(null);
        showingDevices = value;
        for (AbstractWidget widget : settings) widget.visible = !value;
        deviceList.update(menu.deviceLinks, value, menu.editable);
        // Any armed clear-links confirmation is cancelled whenever the view switches.
        confirmClearLinks = false;
        clearLinks.setMessage(tr("clear_links"));
    }

    /**
     * The two tab groups are told apart by creation order: everything in children after
     * initEncoder is badge content, and whatever initFrequencyEncoder adds after that is frequency
     * content.
     */
    private void initEncoderTabs() {
        initEncoder();
        badgeWidgets = children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).toList();
        initFrequencyEncoder();
        frequencyWidgets = children().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).skip(badgeWidgets.size()).toList();

        // The catalogue takes the left column up to a 10-pixel gap before the frequency form.
        int catalogueWidth = frequencyFormX - 10 - ENCODER_MARGIN;
        // The gap above the inventory grows with panel height: 288 high gives 18 + 16 = 34,
        // clamped to 32.
        int catalogueFooterGap = Math.clamp(18 + (imageHeight - 224) / 4, 18, 32);
        // The panel adds its widgets through this screen after the tab lists are built, so it is
        // in neither list and handles its own visibility in refresh; the last argument is the
        // panel from the previous init, null the first time.
        cataloguePanel = new FrequencyCataloguePanel(font, menu, leftPos + ENCODER_MARGIN, topPos,
                catalogueWidth, topPos + inventoryY - catalogueFooterGap, child -> addRenderableWidget(child),
                input -> {
                    if (getFocused() != null) getFocused().setFocused(false);
                    setFocused(input);
                    input.setFocused(true);
                }, cataloguePanel);
        // Tabs do not switch locally: the click goes to the server, and refreshEncoderTabs follows
        // menu.frequencyTab once it changes.
        badgesTab = button(imageWidth - 152, 4, 63, 18, tr("tab_badges"),
                b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, AccessMenu.BADGES_TAB));
        frequenciesTab = button(imageWidth - 85, 4, 73, 18, tr("tab_frequencies"),
                b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, AccessMenu.FREQUENCIES_TAB));
    }

    private static Component frequencyText(String key) {
        return Component.translatable("gui.industrial_facilities.frequency." + key);
    }

    private void initFrequencyEncoder() {
        int formWidth = imageWidth - ENCODER_MARGIN - frequencyFormX;
        // The action block is capped at 172 pixels, or 132 with compact controls, and centred in
        // the form: a 182-wide form starting at 188 gives width 172 starting at 193.
        int actionWidth = Math.min(formWidth, compactControls ? 132 : 172);
        int actionX = frequencyFormX + (formWidth - actionWidth) / 2;
        int numberWidth = 49, gap = 5;
        int fieldY = frequencyFieldY();
        // Fields shrink below 17 pixels only when rows are tight, for example a step of 16 gives
        // 14.
        int fieldHeight = Math.min(17, frequencyStep - 2);
        frequencyNumber = field(actionX, fieldY, numberWidth, fieldHeight, frequencyText("number"));
        frequencyNumber.setMaxLength(6);
        frequencyNumber.setFilter(value -> value.matches("[0-9]{0,6}"));
        // Hints go inside the fields only when rows are too tight for the labels that renderLabels
        // draws above them at a step of 24 or more.
        if (frequencyStep < 24) frequencyNumber.setHint(frequencyText("number_hint"));
        frequencyNumber.setValue(frequencyDraft);
        // Responders keep the drafts current so a re-init restores the typed values.
        frequencyNumber.setResponder(value -> frequencyDraft = value);
        frequencyNumber.setTooltip(net.minecraft.client.gui.components.Tooltip
                .create(frequencyText("number")));
        frequencyName = field(actionX + numberWidth + gap, fieldY, actionWidth - numberWidth - gap, fieldHeight,
                frequencyText("name"));
        frequencyName.setMaxLength(FrequencyEncoding.NAME_LENGTH);
        if (frequencyStep < 24) frequencyName.setHint(frequencyText("name_short"));
        frequencyName.setValue(frequencyNameDraft);
        frequencyName.setResponder(value -> frequencyNameDraft = value);
        // Two buttons per row with a 4-pixel gap: an action width of 172 gives 84-pixel buttons,
        // the right one starting 84 from the block's right edge.
        int buttonWidth = (actionWidth - 4) / 2, right = actionX + actionWidth - buttonWidth;
        int actionY = fieldY + frequencyStep;
        // Rows are spaced by at least 18 pixels so the 17-pixel buttons never overlap.
        int copyY = actionY + frequencyActionStep();
        encodePublic = button(actionX, actionY, buttonWidth, FREQUENCY_BUTTON_HEIGHT, frequencyText("public"), b -> sendFrequency(FrequencyEncoding.PUBLIC));
        encodePrivate = button(right, actionY, buttonWidth, FREQUENCY_BUTTON_HEIGHT, frequencyText("private"), b -> sendFrequency(FrequencyEncoding.PRIVATE));
        duplicateChip = button(actionX, copyY, buttonWidth, FREQUENCY_BUTTON_HEIGHT, frequencyText("duplicate"), b -> sendFrequency(FrequencyEncoding.DUPLICATE));
        renameChip = button(right, copyY, buttonWidth, FREQUENCY_BUTTON_HEIGHT, frequencyText("apply_chip"), b -> sendFrequency(FrequencyEncoding.RENAME));
        renameChip.setTooltip(net.minecraft.client.gui.components.Tooltip
                .create(frequencyText("apply_chip_hint")));
        frequencyName.setTooltip(net.minecraft.client.gui.components.Tooltip
                .create(frequencyText("name")));
        // Leaves 57 pixels for the 53-pixel mode button plus a 4-pixel gap on the same row.
        encodeSelection = button(actionX, copyY + frequencyActionStep(), actionWidth - 57, FREQUENCY_BUTTON_HEIGHT,
                frequencyText("catalogue_encode_short"), b -> {
                    FrequencyContent.CatalogEntry selection = cataloguePanel.selection();
                    if (selection == null) return;
                    // The name is sent empty, with only the catalogue number.
                    int action = selection.privateFrequency() ? FrequencyEncoding.FROM_PRIVATE_CATALOGUE : FrequencyEncoding.FROM_PUBLIC_CATALOGUE;
                    PacketDistributor.sendToServer(new FrequencyContent.Encode(menu.containerId, action,
                            selection.number(), "", selectedChipMode.ordinal()));
                });
        encodeSelection.setTooltip(net.minecraft.client.gui.components.Tooltip
                .create(frequencyText("catalogue_encode")));
        chipMode = button(actionX + actionWidth - 53, copyY + frequencyActionStep(), 53,
                FREQUENCY_BUTTON_HEIGHT, Component.empty(), b -> {
                    selectedChipMode = selectedChipMode.next();
                    refreshChipMode();
                });
        refreshChipMode();
    }

    /**
     * The button shows the mode's short name; its tooltip stacks the mode label, its hint and a
     * general explanation.
     */
    private void refreshChipMode() {
        chipMode.setMessage(Component.literal(selectedChipMode.shortName));
        chipMode.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.empty().append(selectedChipMode.label()).append("\n")
                        .append(selectedChipMode.hint()).append("\n")
                        .append(frequencyText("encoder_mode_hint"))));
    }

    private int frequencyFieldY() {
        // Moves the field row down as rows get taller, leaving room for labels above it: a step of
        // 24 gives 82, a step of 16 gives 66.
        return 70 + (frequencyStep - 18) * 2;
    }

    private int frequencyActionStep() {
        return Math.max(frequencyStep, 18);
    }

    private int frequencyStatusY() {
        // The status line sits 2 pixels below the catalogue encode button, returned relative to
        // the panel top.
        return encodeSelection.getY() - topPos + FREQUENCY_BUTTON_HEIGHT + 2;
    }

    private int enteredFrequency() {
        // The filter allows at most 6 digits, so the parse fits an int; an empty draft gives 0,
        // which keeps public and private encoding disabled.
        return frequencyDraft.isEmpty() ? 0 : Integer.parseInt(frequencyDraft);
    }

    private void sendFrequency(int action) {
        // Sends the typed number and name with the chosen mode; the action number tells the server
        // which operation to perform.
        PacketDistributor.sendToServer(new FrequencyContent.Encode(menu.containerId, action,
                enteredFrequency(), frequencyNameDraft, selectedChipMode.ordinal()));
    }

    private void refreshEncoderTabs() {
        boolean selected = menu.frequencyTab();
        // Focus is dropped when the tab changes so a field that just became hidden does not keep
        // taking keys.
        if (showingFrequencies != selected && getFocused() != null) {
            getFocused().setFocused(false);
            setFocused(null);
        }
        showingFrequencies = selected;
        for (AbstractWidget widget : badgeWidgets) widget.visible = !selected;
        for (AbstractWidget widget : frequencyWidgets) widget.visible = selected;
        cataloguePanel.refresh(selected);
        badgesTab.active = selected;
        frequenciesTab.active = !selected;
        // The first frequency slot, tested with FrequencyEncoding.accepts for index 0, gates every
        // action that writes a new chip.
        boolean blank = FrequencyEncoding.accepts(0, menu.getSlot(AccessMenu.FREQUENCY_START).getItem());
        ItemStack source = menu.getSlot(AccessMenu.FREQUENCY_START + 1).getItem();
        // The second slot is the template; FrequencyChip.read returns null unless it holds a
        // readable chip.
        boolean hasSource = FrequencyChip.read(source) != null;
        // The form is reloaded only when the template stack changes by item or components, so
        // edits to a template that stays in place are kept; setValue also updates the name draft
        // through the responder.
        if (!ItemStack.isSameItemSameComponents(source, observedChip)) {
            observedChip = source.copy();
            if (hasSource) {
                selectedChipMode = FrequencyChip.mode(source);
                frequencyName.setValue(FrequencyContent.displayName(source, FrequencyChip.read(source)));
            }
        }
        refreshChipMode();
        // Public and private encoding need both that first slot's check and a number above 0.
        encodePublic.active = encodePrivate.active = blank && enteredFrequency() > 0;
        duplicateChip.active = blank && hasSource;
        // Renaming needs only a template chip, not the first slot's check.
        renameChip.active = hasSource;
        encodeSelection.active = blank && cataloguePanel.selection() != null;
    }

    private void initEncoder() {
        // Sends the opposite of the badge's current bank flag, so each click toggles it.
        bankSharing = button(12, inventoryY + 11, 50, 15, Component.empty(),
                b -> send(AccessMenu.SET_BANK_SHARING,
                        "", AccessBadges.foreignBankAllowed(menu.input.getItem(0)) ? 0 : 1));
        int codeY = compact ? 33 : 43, codeWidth = compactControls ? 224 : 264;
        codeInput = field(12, codeY, codeWidth, 18, tr("terminal_code"));
        codeInput.setMaxLength(64);
        codeInput.setHint(tr("terminal_code"));
        codeInput.setValue(codeDraft);
        codeInput.setResponder(v -> codeDraft = v);
        button(16 + codeWidth, codeY, 48, 18, tr("paste"),
                b -> codeInput.setValue(minecraft.keyboardHandler.getClipboard().strip()));

        int actionY = compact ? 55 : 67, actionWidth = compactControls ? 89 : 102;
        // Adding and removing send the code field's current text; refresh enables these buttons
        // only while the input holds a badge.
        encodingButtons.add(button(12, actionY, actionWidth, 20, tr("add_code"),
                b -> send(AccessMenu.ADD_CODE, codeInput.getValue(), 0)));
        encodingButtons.add(button((imageWidth - actionWidth) / 2, actionY, actionWidth, 20, tr("remove_code"),
                b -> send(AccessMenu.REMOVE_CODE, codeInput.getValue(), 0)));
        clearBadge = button(imageWidth - 12 - actionWidth, actionY, actionWidth, 20, tr("clear_badge"), b -> {
            if (!confirmClearBadge) {
                confirmClearBadge = true;
                b.setMessage(tr("confirm"));
            } else {
                send(AccessMenu.CLEAR_BADGE, "", 0);
                confirmClearBadge = false;
                b.setMessage(tr("clear_badge"));
            }
        });
        encodingButtons.add(clearBadge);

        // Level buttons only change selectedLevel locally and refresh the bracket marking;
        // make_master sends it.
        int levelY = compact ? 77 : 97, start = compact ? 82 : 96, pitch = compactControls ? 21 : 23;
        for (int i = 1; i <= 5; i++) {
            int level = i;
            masterLevels.add(button(start + (i - 1) * pitch, levelY,
                    compactControls ? 19 : 21, compactControls ? 16 : 18, Component.literal(Integer.toString(i)),
                    b -> {
                        selectedLevel = level;
                        refresh();
                    }));
        }
        encodingButtons.add(button(imageWidth - 100, levelY, 88, compactControls ? 16 : 18, tr("make_master"),
                b -> send(AccessMenu.MASTER, "", selectedLevel)));

        int limitY = compact ? 95 : 125, valueWidth = compactControls ? 100 : 112;
        limitInput = field(start, limitY, valueWidth, 18, tr("limit"));
        limitInput.setMaxLength(7);
        limitInput.setFilter(s -> s.matches("[0-9]{0,7}"));
        limitInput.setValue(limitDraft);
        limitInput.setResponder(v -> limitDraft = v);
        // Validates locally against 0 to MAX_USES before sending; an empty field throws and is
        // caught, and any rejected value sets the status key that status() translates.
        encodingButtons.add(button(imageWidth - 100, limitY, 88, 18, tr("set_limit"), b -> {
            try {
                int count = Integer.parseInt(limitInput.getValue());
                if (count >= 0 && count <= AccessBadges.MAX_USES) {
                    send(AccessMenu.LIMIT, "", count);
                    return;
                }
            } catch (NumberFormatException ignored) {}
            menu.status = "gui.industrial_facilities.access.invalid_limit";
        }));

        int nameY = compact ? 116 : 151;
        nameInput = field(start, nameY, valueWidth, 18, tr("badge_name"));
        nameInput.setMaxLength(64);
        nameInput.setHint(tr("badge_name_hint"));
        nameInput.setValue(nameDraft);
        // nameDirty compares with the badge's current name, so typing the name back clears it.
        nameInput.setResponder(v -> {
            nameDraft = v;
            if (!updatingName) nameDirty = !v.equals(lastCustomName);
        });
        renameBadge = button(imageWidth - 100, nameY, 88, 18, tr("rename"), b -> {
            // The raw text is sent; when its stripped form already equals the current name, no
            // edit is left pending.
            send(AccessMenu.RENAME, nameInput.getValue(), 0);
            if (nameInput.getValue().strip().equals(lastCustomName)) nameDirty = false;
        });
        // floorMod keeps the cursor in range when the code list has shrunk: with 3 codes and
        // cursor 5, code 2 is shown and the cursor becomes 0.
        nextCode = button(12, inventoryY + 54, 50, 18, tr("next_code"), b -> {
            List<UUID> codes = AccessBadges.codes(menu.input.getItem(0));
            if (codes.isEmpty()) return;
            codeCursor = Math.floorMod(codeCursor, codes.size());
            codeInput.setValue(codes.get(codeCursor).toString());
            codeCursor = (codeCursor + 1) % codes.size();
        });
    }

    private void initDoor() {
        // Each door toggle sends the opposite of the menu's current flag, so the button label and
        // the next click stay consistent with server state.
        redstone = button(14, 50, imageWidth - 28, 22, Component.empty(),
                b -> send(AccessMenu.REDSTONE, "", menu.allowRedstone ? 0 : 1));
        ownerButtons.add(redstone);
        cameraAutomation = button(14, 75, imageWidth - 28, 22, Component.empty(),
                b -> send(AccessMenu.CAMERA_AUTOMATION, "",
                        menu.allowCameraAutomation ? 0 : 1));
        ownerButtons.add(cameraAutomation);
        forcedClosing = button(14, 100, imageWidth - 28, 22, Component.empty(),
                b -> send(AccessMenu.FORCED_CLOSING, "",
                        menu.forcedClosing() ? 0 : 1));
        forcedClosing.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                tr("forced_closing_hint")));
        ownerButtons.add(forcedClosing);
        openingHeight = button(14, 125, imageWidth - 28, 22, Component.empty(),
                b -> send(AccessMenu.HALF_OPENING, "",
                        menu.halfOpening ? 0 : 1));
        openingHeight.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                tr("opening_height_hint")));
        irisPercent = field(138, 127, 52, 18, tr("iris_opening"));
        irisPercent.setMaxLength(3);
        irisPercent.setFilter(value -> value.matches("[0-9]{0,3}"));
        irisPercent.setResponder(value -> refreshIrisControls());
        // Active only while refreshIrisControls sees a non-empty value of at most 100, so the
        // parse here gets digits.
        applyIrisPercent = button(imageWidth - 100, 125, 86, 22,
                tr("apply_iris_opening"), b -> send(AccessMenu.IRIS_OPENING,
                        "", Integer.parseInt(irisPercent.getValue())));
        irisPercent.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                tr("iris_opening_hint")));
        // Forces the first refreshIrisControls to load the menu's percentage.
        lastIrisPercent = -1;
        button(imageWidth - 88, 177, 74, 20, tr("close"), b -> onClose());
    }

    /**
     * Runs every container tick so widgets follow changes the server syncs into the menu.
     */
    @Override protected void containerTick() { super.containerTick(); refresh(); }

    /**
     * Most blocks are null-checked because only the widgets of the current mode exist.
     */
    private void refresh() {
        if (deviceList != null) {
            deviceList.update(menu.deviceLinks, showingDevices, menu.editable);
            devicesButton.active = menu.editable;
        }
        for (Button b : ownerButtons) b.active = menu.editable;
        // The reader's current level is bracketed: with accessLevel 3 the third button reads [3].
        for (int i = 0; i < readerLevels.size(); i++) readerLevels.get(i).setMessage(Component.literal(((i + 1 == menu.accessLevel) ? "[" : "") + (i + 1) + ((i + 1 == menu.accessLevel) ? "]" : "")));
        // Same bracket marking for the level chosen locally on the encoder.
        for (int i = 0; i < masterLevels.size(); i++) masterLevels.get(i).setMessage(Component.literal(((i + 1 == selectedLevel) ? "[" : "") + (i + 1) + ((i + 1 == selectedLevel) ? "]" : "")));
        if (codeDisplay != null && !menu.code.equals(lastCode)) { codeDisplay.setValue(menu.code); lastCode = menu.code; }
        if (redstone != null) {
            redstone.setMessage(tr(menu.allowRedstone ? "redstone_on" : "redstone_off"));
        }
        if (cameraAutomation != null) {
            cameraAutomation.setMessage(tr(menu.allowCameraAutomation
                    ? "camera_automation_on" : "camera_automation_off"));
        }
        if (forcedClosing != null) {
            forcedClosing.setMessage(tr(menu.forcedClosing()
                    ? "forced_closing_on" : "forced_closing_off"));
        }
        if (openingHeight != null) {
            // The opening-height toggle appears only for mesh doors.
            openingHeight.visible = menu.meshDoor;
            openingHeight.active = menu.meshDoor && menu.editable;
            openingHeight.setMessage(tr(menu.halfOpening
                    ? "opening_height_half" : "opening_height_full"));
        }
        refreshIrisControls();
        refreshDuration();
        if (nextCode != null) nextCode.active = !AccessBadges.codes(menu.input.getItem(0)).isEmpty();
        if (menu.mode == AccessMenu.ENCODER) refreshEncoderTabs();
        if (nameInput != null && menu.mode == AccessMenu.ENCODER) {
            // Encoding controls are enabled only for a badge; bank sharing also requires the badge
            // to have no Issuer or one equal to this player's UUID.
            boolean canEncode = AccessMenu.badge(menu.input.getItem(0));
            CompoundTag badgeData = AccessBadges.read(menu.input.getItem(0));
            bankSharing.active = canEncode && (!badgeData.hasUUID("Issuer")
                    || badgeData.getUUID("Issuer").equals(menu.inventory.player.getUUID()));
            bankSharing.setMessage(tr(AccessBadges.foreignBankAllowed(menu.input.getItem(0))
                    ? "bank_shared_short" : "bank_private_short"));
            for (Button b : encodingButtons) b.active = canEncode;
            for (Button b : masterLevels) b.active = canEncode;
            codeInput.setEditable(canEncode); limitInput.setEditable(canEncode);
            refreshName();
        }
    }

    private void refreshIrisControls() {
        if (irisPercent == null || applyIrisPercent == null) return;
        // A negative menu percentage hides the iris controls.
        boolean shown = menu.irisOpeningPercent >= 0;
        // The field is rewritten only when the menu value changes, so typing is not overwritten
        // each tick.
        if (shown && menu.irisOpeningPercent != lastIrisPercent) {
            lastIrisPercent = menu.irisOpeningPercent;
            irisPercent.setValue(Integer.toString(lastIrisPercent));
        }
        irisPercent.visible = shown;
        irisPercent.setEditable(shown && menu.editable);
        applyIrisPercent.visible = shown;
        String value = irisPercent.getValue();
        // Any value from 0 to 100 is accepted; the 3-digit filter keeps the parse within an int.
        applyIrisPercent.active = shown && menu.editable && !value.isEmpty()
                && Integer.parseInt(value) <= 100;
    }

    private void refreshName() {
        ItemStack badge = menu.input.getItem(0);
        Component custom = badge.get(DataComponents.CUSTOM_NAME);
        String name = custom == null ? "" : custom.getString();
        CompoundTag oldData = AccessBadges.read(observedNameBadge);
        CompoundTag newData = AccessBadges.read(badge);
        // Only a change between two present BadgeId values counts as a different badge here;
        // insertion or removal is caught by the emptiness test below.
        boolean changedIdentity = oldData.hasUUID("BadgeId") && newData.hasUUID("BadgeId")
                && !oldData.getUUID("BadgeId").equals(newData.getUUID("BadgeId"));
        // The field is reloaded when a badge is inserted or removed, a different badge appears,
        // its custom name changed, or no edit is pending; typing Gate over a badge named Door
        // keeps Gate each tick until the server renames it to Gate, then the field reloads and the
        // edit is cleared.
        if (badge.isEmpty() != observedNameBadge.isEmpty() || changedIdentity || !name.equals(lastCustomName)
                || !nameDirty) {
            nameDraft = name;
            if (!nameInput.getValue().equals(name)) {
                // Suppresses the responder so this programmatic write does not mark the field as
                // edited.
                updatingName = true;
                nameInput.setValue(name);
                updatingName = false;
            }
            nameDirty = false;
        }
        lastCustomName = name;
        observedNameBadge = badge.copy();
        // Both the field and the rename button follow AccessMenu.renameable for the current input.
        nameInput.setEditable(AccessMenu.renameable(badge));
        renameBadge.active = AccessMenu.renameable(badge);
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // The header colour is chosen by mode: the reader has its own colour, doors use
        // DOOR_HEADER, everything else TEAL_HEADER.
        TerminalGui.panel(g, x, y, imageWidth, imageHeight, menu.mode == AccessMenu.READER ? 0xFF733F42 : menu.mode == AccessMenu.DOOR ? TerminalGui.DOOR_HEADER : TerminalGui.TEAL_HEADER);
        if (showingDevices) deviceList.renderBackground(g, x, y);
        if (menu.mode == AccessMenu.ENCODER) {
            if (showingFrequencies) {
                // A one-pixel divider between the catalogue and the frequency form, drawn only on
                // the frequency tab.
                g.fill(x + frequencyFormX - 6, y + 33, x + frequencyFormX - 5,
                        y + inventoryY - 3, 0xFF48545C);
            }
            for (Slot slot : menu.slots) {
                // Only active slots get a background, so slots hidden on the current tab leave no
                // empty frame.
                if (slot.isActive()) TerminalGui.slot(g, x + slot.x, y + slot.y);
            }
        }
    }

    private void drawFit(GuiGraphics g, Component text, int x, int y, int width, int color) {
        // Text is cut to the pixel width rather than wrapped.
        g.drawString(font, font.plainSubstrByWidth(text.getString(), width), x, y, color, false);
    }

    private void wrapped(GuiGraphics g, Component text, int x, int y, int width, int color) {
        g.drawWordWrap(font, text, x, y, width, color);
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel; the encoder title is narrower to leave room
        // for the tabs on the right.
        drawFit(g, title, 14, 9, menu.mode == AccessMenu.ENCODER ? imageWidth - 176 : imageWidth - 28, 0xFFFFFF);
        // The device list replaces every other label while open.
        if (showingDevices) { deviceList.render(g, font, menu.status); return; }
        if (menu.mode == AccessMenu.READER) {
            g.drawString(font, tr(menu.code.isEmpty() ? "code_unassigned" : "code"), 14, 34, MUTED, false);
            // The owner line only fits once the reader panel is at least 240 high.
            if (imageHeight >= 240) drawFit(g, tr("owner", menu.editable ? tr("you").getString() : menu.creator), 14, 101, imageWidth - 28, MUTED);
            // Drawn 14 pixels above the level buttons, using the same row formula as initReader.
            g.drawString(font, tr("level", menu.accessLevel), 14, Math.min(132, imageHeight - 108) - 14, ACCENT, false);
            g.drawString(font, tr("open_seconds"), 14, imageHeight - 85, TEXT, false);
            g.drawString(font, tr("linked", menu.links), 142, 77, MUTED, false);
            drawFit(g, status(menu.status.isEmpty() ? (menu.editable ? "gui.industrial_facilities.access.reader_hint" : "gui.industrial_facilities.access.read_only") : menu.status), 14, imageHeight - 18, imageWidth - 28, TEXT);
        } else if (menu.mode == AccessMenu.ENCODER) {
            if (showingFrequencies) {
                cataloguePanel.render(g, ENCODER_MARGIN);
                // One caption per frequency slot, centred over each 16-pixel slot by adding 8 to
                // its x.
                String[] captions = {"blank_short", "template_short", "output_short"};
                for (int i = 0; i < captions.length; i++) {
                    g.drawCenteredString(font, frequencyText(captions[i]),
                            menu.getSlot(AccessMenu.FREQUENCY_START + i).x + 8, 34, MUTED);
                }
                // Labels above the fields appear only when rows are 24 or more apart, the same
                // cut-off that puts hints inside the fields otherwise.
                if (frequencyStep >= 24) {
                    g.drawString(font, frequencyText("number_hint"),
                            frequencyNumber.getX() - leftPos, frequencyFieldY() - 11, MUTED, false);
                    Component nameLabel = frequencyText("name");
                    // Falls back to the short caption when the full one is wider than the name
                    // field.
                    if (font.width(nameLabel) > frequencyName.getWidth()) {
                        nameLabel = frequencyText("name_short");
                    }
                    g.drawString(font, nameLabel, frequencyName.getX() - leftPos,
                            frequencyFieldY() - 11, MUTED, false);
                }
                int statusY = frequencyStatusY();
                int formWidth = imageWidth - frequencyFormX - ENCODER_MARGIN;
                // Only frequency status keys appear in the form; otherwise the mode label is
                // shown, with batch help only when at least 37 pixels remain above the inventory.
                if (menu.status.startsWith("gui.industrial_facilities.frequency.")) {
                    drawFit(g, status(menu.status), frequencyFormX, statusY, formWidth, TEXT);
                } else {
                    drawFit(g, selectedChipMode.label(), frequencyFormX, statusY,
                            formWidth, ACCENT);
                    if (inventoryY - statusY >= 37) {
                        wrapped(g, frequencyText("batch_help"), frequencyFormX, statusY + 12, formWidth, MUTED);
                    }
                }
                if (!compact) {
                    g.drawString(font, playerInventoryTitle, inventoryX,
                            inventoryY - 11, MUTED, false);
                }
                // Skips the badge tab labels below.
                return;
            }
            // Each label sits 5 pixels below its widget row from initEncoder so it lines up with
            // the 18-pixel fields.
            int levelY = compact ? 82 : 102, limitY = compact ? 100 : 130, nameY = compact ? 121 : 156;
            drawFit(g, tr("master"), 12, levelY, compact ? 66 : 80, MUTED);
            drawFit(g, tr("uses"), 12, limitY, compact ? 66 : 80, MUTED);
            drawFit(g, tr("badge_name"), 12, nameY, compact ? 66 : 80, MUTED);
            // A non-badge item in the input slot gets a different hint than an empty slot or a
            // badge.
            String hint = !menu.input.isEmpty() && !AccessMenu.badge(menu.input.getItem(0)) ? "gui.industrial_facilities.access.link_card_name_hint" : "gui.industrial_facilities.access.encoder_hint";
            int statusY = compact ? 137 : 177;
            drawFit(g, status(menu.status.isEmpty() ? hint : menu.status), 12, statusY, imageWidth - 24, TEXT);
            g.drawString(font, tr("card_slot"), 14, inventoryY + 1, ACCENT, false);
            if (!compact) {
                g.drawString(font, playerInventoryTitle, inventoryX, inventoryY - 11, MUTED, false);
            }
        } else if (menu.mode == AccessMenu.DOOR) {
            g.drawString(font, tr(menu.secured ? "secured" : "unsecured"), 14, 35, ACCENT, false);
            // The hint moves down to 150 when a mesh-door or iris option occupies the row above
            // it.
            boolean hasOpeningOption = menu.meshDoor || menu.irisOpeningPercent >= 0;
            if (menu.irisOpeningPercent >= 0) g.drawString(font, tr("iris_opening"), 14, 132, TEXT, false);
            wrapped(g, tr(menu.secured
                    ? (menu.allowRedstone ? "door_redstone_hint" : "door_badge_hint")
                    : "door_unsecured_hint"),
                    14, hasOpeningOption ? 150 : 126, imageWidth - 28, MUTED);
            if (!menu.editable) drawFit(g, tr("read_only"), 14, 182, imageWidth - 110, 0xD6A97B);
            drawFit(g, status(menu.status), 14, 197, imageWidth - 28, TEXT);
        } else {
            g.drawString(font, tr("device_count", menu.links), 14, 42, ACCENT, false);
            if (menu.mode == AccessMenu.BUTTON) {
                g.drawString(font, controlText("seconds"), 14, 73, TEXT, false);
            }
            wrapped(g, controlText(menu.mode == AccessMenu.BUTTON ? "button_hint" : "lockdown_hint"), 14, 119, imageWidth - 28, MUTED);
            drawFit(g, status(menu.status), 14, 197, imageWidth - 28, TEXT);
        }
    }

    /**
     * Key order matters: the catalogue sees keys first on the frequency tab, Escape leaves the
     * device view before closing the screen, and a focused field returns its own result, so keys
     * it does not use are not passed to super, which would otherwise treat them as screen
     * shortcuts.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (showingFrequencies && cataloguePanel.keyPressed(key)) return true;
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { if (showingDevices) showDevices(false); else onClose(); return true; }
        if (TerminalGui.handleInventoryKey(getFocused(), key, scan, modifiers)) return true;
        if (codeInput != null && codeInput.isFocused()) return codeInput.keyPressed(key, scan, modifiers);
        if (limitInput != null && limitInput.isFocused()) return limitInput.keyPressed(key, scan, modifiers);
        if (nameInput != null && nameInput.isFocused()) return nameInput.keyPressed(key, scan, modifiers);
        if (duration != null && duration.isFocused()) return duration.keyPressed(key, scan, modifiers);
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal,
                                           double vertical) {
        // On the frequency tab the catalogue gets the event first; the default handling runs only
        // if it does not consume it.
        return (showingFrequencies && cataloguePanel.mouseScrolled(x, y, vertical))
                || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        return (showingFrequencies && cataloguePanel.mouseClicked(x, y, button))
                || super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dragX,
                                          double dragY) {
        return (showingFrequencies && cataloguePanel.mouseDragged(y, button))
                || super.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        return (showingFrequencies && cataloguePanel.mouseReleased(button))
                || super.mouseReleased(x, y, button);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
        // Must match the status rows in renderLabels: 137 or 177 in the encoder, 197 elsewhere.
        int sy = menu.mode == AccessMenu.ENCODER ? (compact ? 137 : 177) : 197;
        if (showingFrequencies) {
            int chipX = leftPos + menu.getSlot(AccessMenu.FREQUENCY_START).x + 8;
            // Hovering within 24 pixels sideways of the first chip slot's centre, in the caption
            // band from y 33 to 44, shows the batch help.
            if (Math.abs(mouseX - chipX) < 24 && mouseY >= topPos + 33 && mouseY < topPos + 44) {
                g.renderTooltip(font, font.split(frequencyText("batch_help"), 210), mouseX, mouseY);
            }
            int statusY = topPos + frequencyStatusY();
            if (menu.status.startsWith("gui.industrial_facilities.frequency.")
                    && mouseX >= leftPos + frequencyFormX && mouseX < leftPos + imageWidth - 14
                    && mouseY >= statusY && mouseY < statusY + 10) {
                g.renderTooltip(font, font.split(status(menu.status), 210), mouseX, mouseY);
            }
            // The frequency tab skips the badge and door tooltips below.
            return;
        }
        // Hovering the status line shows the full, wrapped text that drawFit may have cut short.
        if (!menu.status.isEmpty() && mouseX >= leftPos + 12 && mouseX < leftPos + imageWidth - 12 && mouseY >= topPos + sy && mouseY < topPos + sy + 10) {
            g.renderTooltip(font, font.split(status(menu.status), imageWidth - 24), mouseX, mouseY);
        }
        if (menu.mode == AccessMenu.ENCODER && limitInput != null && limitInput.isMouseOver(mouseX, mouseY)) {
            // Tells the user that a limit of 0 means unlimited uses.
            g.renderTooltip(font, tr("zero_unlimited"), mouseX, mouseY);
        }
        if (nameInput != null && nameInput.isMouseOver(mouseX, mouseY)) g.renderTooltip(font, tr("name_hint"), mouseX, mouseY);
        if (bankSharing != null && bankSharing.isMouseOver(mouseX, mouseY)) g.renderTooltip(font, font.split(tr("bank_sharing_hint"), 240), mouseX, mouseY);
        if (cameraAutomation != null && cameraAutomation.isMouseOver(mouseX, mouseY)) {
            g.renderTooltip(font, font.split(tr("camera_automation_hint"), 240),
                    mouseX, mouseY);
        }
        if (nextCode != null && nextCode.isMouseOver(mouseX, mouseY)) g.renderTooltip(font, tr("next_code_hint"), mouseX, mouseY);
    }
}
