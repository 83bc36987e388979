/*
 * Builds a client container screen whose widgets depend on two menu flags. In manager mode it
 * shows four reader rows per page, with name, PIN, save, revoke and unlink controls. Otherwise a
 * numeric keypad feeds a masked PIN field, and owners also get an opening-time field, a detach
 * button and a device list that can replace the keypad. Every action goes through send, which
 * posts a KeypassMessages.Action carrying the container id, the selected reader id or NONE, and a
 * text value. refresh recomputes enabled states, labels and paging from menu data after each
 * change and on every container tick, so server-side changes show without reopening the screen.
 */
package fr.calvotia.industrialfacilities.access.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.KeypassData;
import fr.calvotia.industrialfacilities.access.ui.AccessMessages;
import fr.calvotia.industrialfacilities.access.ui.KeypassMenu;
import fr.calvotia.industrialfacilities.access.ui.KeypassMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** Keypad pane for a reader, or a paged reader list in manager mode. */
public final class KeypassScreen extends AbstractContainerScreen<KeypassMenu> {
    /**
     * Reader rows per page, and the number of row buttons built in init; a row maps to reader
     * index page * 4 + row, so page 2 row 1 is reader 9.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * Text colours without an alpha byte, passed to drawString: INK for labels, ACCENT for the
     * status line.
     */
    private static final int INK = 0xE2E5EB;
    private static final int ACCENT = 0xFFD089;
    private final List<Button> rows = new ArrayList<>();
    /**
     * PIN field used in both modes and created by field(); refresh returns early while it is null,
     * so nothing is updated before the widgets exist.
     */
    private EditBox input;
    private EditBox nameInput;
    private EditBox duration;
    private Button applyDuration;
    /**
     * Server opening time last copied into the duration field; init resets it to -1 so the first
     * refresh copies the value again.
     */
    private int lastDuration;
    private Button previous;
    private Button next;
    private Button save;
    private Button revoke;
    private Button unlink;
    private Button submit;
    private Button detach;
    private Button rename;
    /**
     * Id of the chosen reader in manager mode, or null; refresh clears it once that reader is no
     * longer in menu.readers.
     */
    private UUID selected;
    /**
     * Server name last loaded into nameInput; refresh compares it with the current server name so
     * it overwrites the user's draft only when that name changes.
     */
    private String loadedName = "";
    private int page;
    /**
     * Two-press confirmation flags: the first press only sets them and relabels the button. send,
     * selectReader and showDevices clear them, and refresh clears confirmUnlink when the selection
     * disappears.
     */
    private boolean confirmUnlink;
    private boolean confirmDetach;
    private boolean showingDevices;
    private Button devicesButton;
    private TerminalLinkList deviceList;
    /**
     * Widgets hidden while the device list is shown; only owner mode fills it.
     */
    private List<AbstractWidget> keypad = List.of();

    public KeypassScreen(KeypassMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 282;
        imageHeight = 208;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.industrial_facilities.keypass." + key, args);
    }

    private Button button(int x, int y, int w, int h, Component label, Button.OnPress callback) {
        return addRenderableWidget(Button.builder(label, callback).bounds(leftPos + x, topPos + y, w, h).build());
    }

    @Override protected void init() {
        // Keeps the typed name across a rebuild such as a resize; on the first init nameInput is
        // still null, so the loaded server name is used.
        String draft = nameInput == null ? loadedName : nameInput.getValue();
        // The owner keypad view widens to fit the opening-time column: width - 16 clamped to
        // 300..340, so a 320-wide window gives 304 and an 800-wide one gives 340.
        imageWidth = !menu.manager && menu.owner
                ? Math.clamp(width - 16, 300, 340)
                : 282;
        // Clears owner-only references so that, after a rebuild without them, refresh and
        // refreshDuration skip them instead of touching stale widgets.
        duration = null;
        applyDuration = null;
        deviceList = null;
        // super.init derives leftPos and topPos from imageWidth, so the width must be settled
        // first; every widget below is placed relative to those.
        super.init();
        rows.clear();
        if (menu.manager) {
            for (int i = 0; i < PAGE_SIZE; i++) {
                // Copies the loop index so each row's lambda keeps its own slot number.
                int row = i;
                rows.add(button(12, 31 + i * 19, 258, 18, Component.empty(), b -> {
                    int index = page * PAGE_SIZE + row;
                    // Clicking a row slot past the end of the reader list does nothing.
                    if (index < menu.readers.size()) selectReader(menu.readers.get(index));
                }));
            }
            // The arrows change page without bounds checks; refresh clamps the page and disables
            // the arrow at either end.
            previous = button(12, 109, 24, 18, Component.literal("‹"), b -> { page--; refresh(); });
            next = button(246, 109, 24, 18, Component.literal("›"), b -> { page++; refresh(); });
            nameInput = new EditBox(font, leftPos + 12, topPos + 130, 176, 18, tr("reader_name"));
            nameInput.setMaxLength(KeypassData.MAX_READER_NAME);
            nameInput.setHint(tr("reader_name"));
            nameInput.setTooltip(Tooltip.create(tr("reader_name_hint")));
            nameInput.setValue(draft);
            // Refreshing on each edit keeps the rename button's enabled state in step with the
            // draft.
            nameInput.setResponder(s -> refresh());
            addRenderableWidget(nameInput);
            rename = button(192, 130, 78, 18, tr("rename"), b -> renameSelected());
            // In manager mode the PIN field sits below the name field and feeds the save button.
            field(12, 153, 90);
            save = button(106, 153, 56, 18, tr("save"), b -> send(KeypassMenu.SAVE, input.getValue()));
            revoke = button(166, 153, 51, 18, tr("revoke"), b -> send(KeypassMenu.REVOKE, ""));
            // The first press only arms the confirmation; the second sends UNLINK, and refresh
            // then relabels the button.
            unlink = button(218, 153, 52, 18, tr("unlink"), b -> {
                if (confirmUnlink) send(KeypassMenu.UNLINK, "");
                else confirmUnlink = true;
                refresh();
            });
        } else {
            // Owners get the keypad moved left to leave room for the opening-time column on the
            // right.
            int keypadX = menu.owner ? 14 : 72;
            field(keypadX, 29, 138);
            for (int i = 1; i <= 9; i++) {
                String digit = Integer.toString(i);
                // Lays digits out in a 3 by 3 grid, 47 px apart horizontally and 24 px vertically;
                // digit 5 goes to column 1, row 1, at keypadX + 47 and y 78.
                button(keypadX + ((i - 1) % 3) * 47, 54 + ((i - 1) / 3) * 24, 44, 21,
                        Component.literal(digit), b -> digit(digit));
            }
            // Backspace drops the last character and does nothing on an empty field.
            button(keypadX, 126, 44, 21, tr("backspace"), b -> {
                String s = input.getValue();
                if (!s.isEmpty()) input.setValue(s.substring(0, s.length() - 1));
            });
            button(keypadX + 47, 126, 44, 21, Component.literal("0"), b -> digit("0"));
            submit = button(keypadX + 94, 126, 44, 21, tr("ok"), b -> send(KeypassMenu.SUBMIT, input.getValue()));
            if (menu.owner) {
                initDuration();
                devicesButton = button(12, 154, 120, 18,
                        Component.translatable("gui.industrial_facilities.access.devices"),
                        ignored -> showDevices(true));
                detach = button(imageWidth - 137, 154, 125, 18, tr("detach"), b -> {
                    if (confirmDetach) send(KeypassMenu.DETACH, "");
                    else confirmDetach = true;
                    refresh();
                });
                // Snapshots every widget added so far, before the device list adds its own
                // buttons, so showDevices can hide the keypad view without hiding those buttons.
                keypad = children().stream().filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast).toList();
                // The list registers its buttons through this screen. Its remove callback sends an
                // UnlinkDevice message with the container id and the link's id and position, and
                // its back button closes the device view.
                deviceList = new TerminalLinkList(leftPos, topPos, imageWidth, imageHeight,
                        widget -> addRenderableWidget(widget),
                        link -> PacketDistributor.sendToServer(new AccessMessages.UnlinkDevice(
                        menu.containerId, link.id(), link.position())), () -> showDevices(false));
                // Restores the device view after a rebuild when it was open.
                if (showingDevices) showDevices(true);
            }
        }
        refresh();
    }

    private void initDuration() {
        lastDuration = -1;
        // The duration field takes half the space right of x 184, capped at 66 px, and the Apply
        // button gets the rest; at width 300 both are 58 px wide, and at 340 they are 66 and 90.
        int fieldWidth = Math.min(66, (imageWidth - 184) / 2);
        duration = new EditBox(font, leftPos + 166, topPos + 70, fieldWidth, 18,
                Component.translatable("gui.industrial_facilities.access.open_seconds"));
        duration.setMaxLength(3);
        // Allows zero to three digits, so an empty value is possible and parseInt in
        // refreshDuration only ever sees digits.
        duration.setFilter(value -> value.matches("[0-9]{0,3}"));
        duration.setTooltip(Tooltip.create(Component.translatable(
                "gui.industrial_facilities.terminal_control.range")));
        duration.setResponder(value -> refreshDuration());
        addRenderableWidget(duration);
        applyDuration = button(170 + fieldWidth, 70, imageWidth - 184 - fieldWidth, 18,
                Component.translatable("gui.industrial_facilities.access.apply_iris_opening"),
                ignored -> send(KeypassMenu.OPEN_SECONDS, duration.getValue()));
    }

    private void refreshDuration() {
        if (duration == null || applyDuration == null) return;
        int seconds = menu.openSeconds.get();
        // Only a positive server value that differs from the last one copied overwrites the field,
        // so the user's typing survives ticks until the server reports a new time.
        if (seconds > 0 && seconds != lastDuration) {
            lastDuration = seconds;
            duration.setValue(Integer.toString(seconds));
        }
        String value = duration.getValue();
        // An empty field counts as 0, which leaves Apply disabled.
        int entered = value.isEmpty() ? 0 : Integer.parseInt(value);
        // Apply accepts 1 to MAX_OPEN_SECONDS seconds.
        applyDuration.active = menu.owner && entered >= 1 && entered <= AccessTerminalEntity.MAX_OPEN_SECONDS;
    }

    private void selectReader(KeypassData.Reader reader) {
        selected = reader.id();
        loadedName = reader.name();
        confirmUnlink = false;
        // Selecting a reader clears any PIN typed for the previous one and loads the new reader's
        // name into the draft.
        input.setValue("");
        nameInput.setValue(loadedName);
        refresh();
    }

    private void renameSelected() {
        String clean = KeypassData.cleanReaderName(nameInput.getValue());
        // A name that cleans to null, or a rename button that refresh has disabled (no selection,
        // or the name is unchanged), stops the send, so pressing Enter gets the same checks as the
        // button.
        if (clean == null || !rename.active) return;
        nameInput.setValue(clean);
        send(KeypassMenu.RENAME, clean);
    }

    /**
     * Builds the PIN box: digits only, at most PIN_LENGTH characters, and each character drawn as
     * a bullet.
     */
    private void field(int x, int y, int width) {
        input = new EditBox(font, leftPos + x, topPos + y, width, 18, tr("pin"));
        input.setMaxLength(KeypassData.PIN_LENGTH);
        input.setFilter(s -> s.matches("[0-9]*"));
        input.setHint(tr("pin"));
        input.setFormatter((s, offset) -> Component.literal("•".repeat(s.length())).getVisualOrderText());
        input.setResponder(s -> refresh());
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    private void digit(String digit) {
        // Keypad digits are appended only below PIN_LENGTH; setValue still passes through the
        // digit filter.
        if (input.getValue().length() < KeypassData.PIN_LENGTH) input.setValue(input.getValue() + digit);
    }

    private void send(int kind, String value) {
        PacketDistributor.sendToServer(new KeypassMessages.Action(menu.containerId, kind,
                selected == null ? KeypassMessages.NONE : selected, value));
        // Rename and duration changes keep the PIN field as typed
        if (kind != KeypassMenu.RENAME && kind != KeypassMenu.OPEN_SECONDS) {
            input.setValue("");
        }
        confirmUnlink = false;
        confirmDetach = false;
        refresh();
    }

    /**
     * Ceiling division with a minimum of one page: 9 readers give (9 + 3) / 4 = 3 pages, and 0
     * readers give 1.
     */
    private int pages() { return Math.max(1, (menu.readers.size() + PAGE_SIZE - 1) / PAGE_SIZE); }

    private void showDevices(boolean visible) {
        // Drops focus so keystrokes cannot reach a field that is about to be hidden.
        if (getFocused() != null) getFocused().setFocused(false);
        setFocused(null);
        showingDevices = visible;
        for (AbstractWidget widget : keypad) widget.visible = !visible;
        // Assumes owner mode, the only mode where deviceList is built.
        deviceList.update(menu.deviceLinks, visible, menu.owner);
        confirmDetach = false;
        refresh();
    }

    private void refresh() {
        if (input == null) return;
        refreshDuration();
        // Device data exists only in owner keypad mode; the devices button label shows the current
        // door count.
        if (deviceList != null) {
            deviceList.update(menu.deviceLinks, showingDevices, menu.owner);
            devicesButton.setMessage(Component.translatable(
                    "gui.industrial_facilities.access.device_count", menu.doors));
        }
        boolean valid = KeypassData.validPin(input.getValue());
        if (menu.manager) {
            // Skips until every manager widget has been assigned.
            if (previous == null || save == null || unlink == null
                    || nameInput == null || rename == null) return;
            // Keeps the page valid after the list shrinks; on page 2 (zero-based) with 5 readers
            // left, pages() is 2, so the page becomes 1.
            page = Math.clamp(page, 0, pages() - 1);
            previous.active = page > 0;
            next.active = page + 1 < pages();
            // Looks the selection up in the latest server list, so a removed reader drops the
            // selection and any pending unlink confirmation.
            KeypassData.Reader current = menu.readers.stream()
                    .filter(reader -> reader.id().equals(selected)).findFirst().orElse(null);
            if (current == null) {
                selected = null;
                confirmUnlink = false;
            }
            String serverName = current == null ? "" : current.name();
            if (!loadedName.equals(serverName)) {
                loadedName = serverName;
                nameInput.setValue(serverName);
            }
            // Rows past the list end are hidden. The selected row gets a "› " mark, and a named
            // row shows its name, with a tooltip of the name over the unnamed-row text.
            for (int i = 0; i < rows.size(); i++) {
                Button row = rows.get(i);
                int index = page * PAGE_SIZE + i;
                row.visible = index < menu.readers.size();
                if (row.visible) {
                    KeypassData.Reader r = menu.readers.get(index);
                    String mark = r.id().equals(selected) ? "› " : "";
                    Component status = tr(r.configured() ? "ready" : "unset");
                    Component details = tr("row", "", r.position().toShortString(), status);
                    row.setMessage(r.name().isEmpty()
                            ? tr("row", mark, r.position().toShortString(), status)
                            : tr("named_row", mark, r.name(), status));
                    row.setTooltip(r.name().isEmpty() ? null : Tooltip.create(
                            Component.literal(r.name() + "\n").append(details)));
                }
            }
            // Renaming needs a selected reader and a draft that cleans to a non-null name
            // different from the server's.
            String draft = KeypassData.cleanReaderName(nameInput.getValue());
            nameInput.setEditable(current != null);
            rename.active = current != null && draft != null && !draft.equals(serverName);
            // PIN editing, saving, revoking and unlinking all need a selected reader; save also
            // needs a valid PIN, and revoke needs a reader that is already configured.
            input.setEditable(current != null);
            save.active = current != null && valid;
            revoke.active = current != null && current.configured();
            unlink.active = current != null;
            unlink.setMessage(tr(confirmUnlink ? "confirm" : "unlink"));
        } else {
            if (submit != null) submit.active = valid;
            if (detach != null) {
                // Detach needs at least one door.
                detach.active = menu.doors > 0;
                detach.setMessage(tr(confirmDetach ? "confirm" : "detach"));
            }
        }
    }

    /**
     * Refreshing every tick picks up menu data the server syncs while the screen is open.
     */
    @Override protected void containerTick() { super.containerTick(); refresh(); }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // While the device list is open, Escape returns to the keypad instead of closing the
        // screen.
        if (showingDevices) {
            if (key == InputConstants.KEY_ESCAPE) {
                showDevices(false);
                return true;
            }
            return super.keyPressed(key, scan, modifiers);
        }
        // A focused name field keeps every key except Escape. Enter renames, and any key other
        // than an unconsumed Tab returns true, so it never reaches the container screen's own
        // handling, which would close the screen on the inventory key.
        if (nameInput != null && nameInput.isFocused() && key != InputConstants.KEY_ESCAPE) {
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                renameSelected();
                return true;
            }
            return nameInput.keyPressed(key, scan, modifiers) || key != InputConstants.KEY_TAB;
        }
        // Same handling for the duration field; Enter applies only when Apply is enabled.
        if (duration != null && duration.isFocused() && key != InputConstants.KEY_ESCAPE) {
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                if (applyDuration.active) applyDuration.onPress();
                return true;
            }
            return duration.keyPressed(key, scan, modifiers) || key != InputConstants.KEY_TAB;
        }
        // Enter submits a valid PIN from any focus. In manager mode a reader must be selected, and
        // the PIN is saved to it.
        if ((key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) && input != null
                && KeypassData.validPin(input.getValue())
                && !(menu.manager && selected == null)) {
            send(menu.manager ? KeypassMenu.SAVE : KeypassMenu.SUBMIT, input.getValue());
            return true;
        }
        // A focused PIN field keeps keys the same way.
        if (input != null && input.isFocused() && key != InputConstants.KEY_ESCAPE) {
            return input.keyPressed(key, scan, modifiers) || key != InputConstants.KEY_TAB;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int x, int y) {
        // Panel fill, outline and a header band tinted by mode, then a dark strip at y 179..200
        // where renderLabels writes the status line.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF202129);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF636675);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 23,
                menu.manager ? 0xFF244A4B : 0xFF5B4129);
        g.fill(leftPos + 8, topPos + 179, leftPos + imageWidth - 8, topPos + 200, 0xFF15161B);
        if (showingDevices) deviceList.renderBackground(g, leftPos, topPos);
    }

    /**
     * Label coordinates are relative to the panel; in the device view the list draws everything
     * below the title.
     */
    @Override protected void renderLabels(GuiGraphics g, int x, int y) {
        g.drawString(font, title, 12, 8, INK, false);
        if (showingDevices) {
            deviceList.render(g, font, menu.status);
            return;
        }
        if (menu.manager) {
            g.drawCenteredString(font, tr("page", page + 1, pages()), imageWidth / 2, 114, INK);
            if (menu.readers.isEmpty()) g.drawCenteredString(font, tr("no_readers"), imageWidth / 2, 66, INK);
        } else {
            if (menu.owner) {
                // Owners see the opening-time caption wrapped in the right-hand column, 180 px
                // narrower than the panel.
                g.drawWordWrap(font,
                        Component.translatable("gui.industrial_facilities.access.open_seconds"),
                        166, 43, imageWidth - 180, INK);
            }
            if (!menu.owner) g.drawString(font, tr("doors", menu.doors), 12, 161, INK, false);
        }
        // A status that already carries the full key prefix is translated as it is. An empty
        // status shows the mode's hint, and any other status is read as a key under the keypass
        // prefix; the text is cut to fit the panel.
        Component message = menu.status.startsWith("gui.industrial_facilities.")
                ? Component.translatable(menu.status)
                : tr(menu.status.isEmpty()
                ? menu.manager ? "manager_hint" : "reader_hint" : menu.status);
        g.drawString(font, font.plainSubstrByWidth(message.getString(), imageWidth - 26),
                13, 186, ACCENT, false);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
    }
}
