/*
 * Shows a scrollable catalogue of frequency entries inside an access menu, using a fixed pool of
 * row buttons over a window of entries that the server sends in pages. Wheel and scrollbar input
 * change the offset, and refresh() clamps it. When the current window does not cover the visible
 * rows, refresh() sends a BrowseCatalogue request. It then rebuilds the rows and buttons only if
 * visibility, window, offset, selection or edit mode changed. Selecting a row enables rename and
 * remove, which send EditCatalogue packets. A new panel can take over offset, selection and edit
 * text from a previous one.
 */
package fr.calvotia.industrialfacilities.access.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.frequency.FrequencyContent;
import fr.calvotia.industrialfacilities.frequency.FrequencyEncoding;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The owning screen forwards key and mouse events, and each handler returns true only when the
 * panel consumed the event.
 */
final class FrequencyCataloguePanel {
    /**
     * The mouse code offsets this by the panel top through listTop, while render uses it directly
     * as the scrollbar top.
     */
    private static final int ROW_Y = 46;
    private static final int BUTTON_HEIGHT = 17;
    private static final int ACTION_WIDTH = 60;
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int ROW_GAP = 2;
    private static final int SCROLLBAR_GAP = 3;

    private final Font font;
    private final AccessMenu menu;
    private final int panelLeft;
    private final int listTop;
    private final int panelWidth;
    private final int listHeight;
    private final CatalogueRow[] rows;
    private final Button rename;
    private final Button remove;
    private final EditBox nameInput;
    private final Consumer<EditBox> focus;

    /**
     * The rendered* fields record what the last rebuild showed, so refresh can skip work when
     * nothing changed; renderedVisibility starts null so the first refresh always rebuilds.
     */
    private boolean editing;
    private boolean renderedEditing;
    private boolean needsFocus;
    private FrequencyContent.CatalogEntry selected;
    private FrequencyContent.CatalogEntry renderedSelection;
    private FrequencyContent.CatalogWindow renderedWindow;
    private Boolean renderedVisibility;
    private int offset;
    private int renderedOffset;
    /**
     * Set after a browse request is sent, so only one request is in flight until a new window
     * arrives or the panel is hidden.
     */
    private boolean requestPending;
    private boolean dragging;
    /**
     * Distance from the thumb top to the cursor at press time, kept while dragging so the thumb
     * does not jump under the cursor.
     */
    private double grabOffset;

    FrequencyCataloguePanel(
        Font font,
        AccessMenu menu,
        int left,
        int top,
        int width,
        int actionsY,
        Consumer<AbstractWidget> add,
        Consumer<EditBox> focus,
        FrequencyCataloguePanel previous
    ) {
        this.font = font;
        this.menu = menu;
        this.focus = focus;
        panelLeft = left;
        listTop = top + ROW_Y;
        panelWidth = width;

        // Worked example: listTop 100 and actionsY 240 give inputY 221 and space 118, so 4 rows at
        // pitch 24 and listHeight 94; with space 80, 4 rows still fit but pitch shrinks to 20.
        int inputY = actionsY - BUTTON_HEIGHT - ROW_GAP;
        int space = inputY - listTop - SCROLLBAR_GAP;
        // Rows are at most 24 pixels apart and shrink to fit the available space.
        int rowPitch = 24;
        // The list always has at least four rows, even when the space is too small for four at
        // full pitch.
        rows = new CatalogueRow[Math.max(4, space / rowPitch)];
        rowPitch = Math.min(rowPitch, space / rows.length);
        listHeight = rows.length * rowPitch - ROW_GAP;

        int rowWidth = width - SCROLLBAR_WIDTH - SCROLLBAR_GAP;
        for (int index = 0; index < rows.length; index++) {
            // The lambda reads rows[row].entry at press time, so it selects whatever entry the
            // last refresh assigned to that slot.
            int row = index;
            rows[index] = new CatalogueRow(
                left,
                listTop + index * rowPitch,
                rowWidth,
                rowPitch - ROW_GAP,
                button -> select(rows[row].entry)
            );
            add.accept(rows[index]);
        }

        int inputWidth = 124;
        nameInput = new EditBox(font, left + (width - inputWidth) / 2, inputY, inputWidth, BUTTON_HEIGHT, tr("catalogue_name_input"));
        nameInput.setMaxLength(FrequencyEncoding.NAME_LENGTH);
        nameInput.setHint(tr("name_short"));
        add.accept(nameInput);

        // A first press copies the selected name into the box and enters edit mode; a press while
        // editing saves instead.
        rename = TerminalGui.button(left, actionsY, ACTION_WIDTH, BUTTON_HEIGHT, tr("catalogue_rename"), button -> {
            if (selected == null) {
                return;
            }
            if (editing) {
                saveName();
                return;
            }
            nameInput.setValue(selected.name());
            editing = true;
            // Focus is not given here: refresh hands the box to the focus callback only on a later
            // call that finds nothing else changed.
            needsFocus = true;
            refresh(true);
        });
        // While editing this button cancels; otherwise it sends a removal with an empty name and
        // drops the local selection.
        remove = TerminalGui.button(left + width - ACTION_WIDTH, actionsY, ACTION_WIDTH, BUTTON_HEIGHT, tr("catalogue_remove"), button -> {
            if (editing) {
                endEditing();
                refresh(true);
            } else if (selected != null) {
                sendEdit(true, "");
                selected = null;
                refresh(true);
            }
        });
        add.accept(rename);
        add.accept(remove);

        // The rendered* fields are not copied, so the new panel's first refresh always rebuilds;
        // focus is restored only if the old box had it.
        if (previous != null) {
            offset = previous.offset;
            selected = previous.selected;
            editing = previous.editing;
            needsFocus = editing && previous.nameInput.isFocused();
            if (editing) {
                nameInput.setValue(previous.nameInput.getValue());
            }
        }
    }

    FrequencyContent.CatalogEntry selection() {
        return selected;
    }

    private void select(FrequencyContent.CatalogEntry entry) {
        if (entry == null) {
            return;
        }
        // Clicking another row of the same channel keeps an open edit, even when the entry object
        // differs.
        if (!sameChannel(entry, selected)) {
            endEditing();
        }
        selected = entry;
        refresh(true);
    }

    boolean keyPressed(int key) {
        if (!editing) {
            return false;
        }
        // Escape cancels, Enter or keypad Enter saves.
        if (key == InputConstants.KEY_ESCAPE) {
            endEditing();
            refresh(true);
            return true;
        }
        if (nameInput.isFocused() && (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER)) {
            saveName();
            return true;
        }
        return false;
    }

    private void saveName() {
        if (selected != null) {
            // The typed value is sent as is, including an empty or unchanged name.
            sendEdit(false, nameInput.getValue());
        }
        endEditing();
        refresh(true);
    }

    /**
     * Reads selected without a null check, so callers must ensure a selection exists.
     */
    private void sendEdit(boolean remove, String name) {
        PacketDistributor.sendToServer(
            new FrequencyContent.EditCatalogue(menu.containerId, selected.number(), selected.privateFrequency(), remove, name)
        );
    }

    private void endEditing() {
        needsFocus = false;
        editing = false;
        nameInput.setFocused(false);
    }

    private int maxOffset() {
        FrequencyContent.CatalogWindow window = menu.catalogue();
        // Example: 10 entries and 4 rows allow offsets 0 to 6; with no window loaded this is 0.
        return window == null ? 0 : Math.max(0, window.total() - rows.length);
    }

    private int thumbHeight() {
        // Divides by total, so it is only called when maxOffset() is positive; example: listHeight
        // 94, 4 rows, 20 entries give 18 pixels, never less than 8.
        return Math.max(8, listHeight * rows.length / menu.catalogue().total());
    }

    private int thumbY() {
        // Example: offset 3 of maxOffset 16 with listHeight 94 and thumb 18 gives 3 * 76 / 16 =
        // 14.25, so 14.
        return (int) Math.round((double) offset * (listHeight - thumbHeight()) / maxOffset());
    }

    boolean mouseScrolled(double x, double y, double vertical) {
        if (vertical == 0.0D || maxOffset() == 0 || x < panelLeft || x >= panelLeft + panelWidth || y < listTop || y >= listTop + listHeight) {
            return false;
        }
        // Rounds the wheel delta away from zero, so 0.5 scrolls one whole row; a positive delta
        // scrolls toward the top.
        int rows = (int) Math.copySign(Math.ceil(Math.abs(vertical)), vertical);
        scrollTo(offset - rows);
        return true;
    }

    boolean mouseClicked(double x, double y, int button) {
        // Only a left click on the scrollbar strip starts a drag, and only while there is
        // something to scroll.
        if (button != 0 || maxOffset() == 0 || x < panelLeft + panelWidth - SCROLLBAR_WIDTH
            || x >= panelLeft + panelWidth || y < listTop || y >= listTop + listHeight) {
            return false;
        }
        dragging = true;
        double insideTrack = y - listTop;
        int thumbTop = thumbY();
        // A press on the thumb keeps the grab point; a press on the track centres the thumb on the
        // cursor and jumps there.
        if (insideTrack >= thumbTop && insideTrack < thumbTop + thumbHeight()) {
            grabOffset = insideTrack - thumbTop;
        } else {
            grabOffset = thumbHeight() / 2.0D;
            dragThumb(y);
        }
        return true;
    }

    boolean mouseDragged(double y, int button) {
        if (!dragging || button != 0) {
            return false;
        }
        dragThumb(y);
        return true;
    }

    boolean mouseReleased(int button) {
        if (!dragging || button != 0) {
            return false;
        }
        dragging = false;
        return true;
    }

    private void dragThumb(double y) {
        if (maxOffset() == 0) {
            return;
        }
        // Example: cursor 40 pixels into the track with grab 9 on a 76-pixel travel gives fraction
        // 0.41, which is offset 7 of 16.
        double fraction = Math.clamp((y - listTop - grabOffset) / (listHeight - thumbHeight()), 0.0D, 1.0D);
        scrollTo((int) Math.round(fraction * maxOffset()));
    }

    private void scrollTo(int requested) {
        offset = Math.clamp(requested, 0, maxOffset());
        refresh(true);
    }

    /**
     * Hiding the panel cancels any drag and forgets the pending request, so showing it again can
     * request the window afresh.
     */
    void refresh(boolean show) {
        FrequencyContent.CatalogWindow window = menu.catalogue();
        // A new window object means the last request was answered, so another may be sent.
        if (window != renderedWindow || !show) {
            requestPending = false;
        }
        if (!show) {
            dragging = false;
        }
        offset = Math.clamp(offset, 0, maxOffset());
        if (show && window != null && !window.covers(offset, rows.length) && !requestPending) {
            requestPending = true;
            PacketDistributor.sendToServer(new FrequencyContent.BrowseCatalogue(menu.containerId, offset));
        }

        // Comparisons here are by reference, so any new window or entry object forces a rebuild.
        if (renderedVisibility != null && renderedVisibility == show
            && renderedWindow == window && renderedSelection == selected
            && renderedEditing == editing && renderedOffset == offset) {
            if (show && needsFocus) {
                needsFocus = false;
                focus.accept(nameInput);
            }
            return;
        }

        if (window != null && selected != null) {
            // Rebinds the selection to the same-channel entry of the new window so its name stays
            // current, keeps the old entry if that channel is off-page, and clears it when the
            // catalogue is empty.
            selected = window.total() == 0
                ? null
                : window.entries().stream()
                    .filter(entry -> sameChannel(entry, selected))
                    .findFirst()
                    .orElse(selected);
        }
        if (selected == null) {
            endEditing();
        }
        renderedVisibility = show;
        renderedWindow = window;
        renderedOffset = offset;
        renderedSelection = selected;
        renderedEditing = editing;
        for (int index = 0; index < rows.length; index++) {
            CatalogueRow row = rows[index];
            // Slots past the loaded part of the window get null and stay hidden.
            row.entry = window == null ? null : window.entryAt(offset + index);
            row.visible = show && row.entry != null;
            if (row.visible) {
                FrequencyContent.CatalogEntry entry = row.entry;
                String name = entry.name().isEmpty() ? tr("catalogue_unnamed").getString() : entry.name();
                boolean active = sameChannel(entry, selected);
                // A filled diamond marks a private frequency and a hollow one a public frequency.
                String mark = entry.privateFrequency() ? "◆" : "◇";
                row.setFrequency(mark + " " + entry.number(), name, active);
                row.setTooltip(Tooltip.create(Component.literal(name).append("\n").append(Component.translatable(
                    "gui.industrial_facilities.frequency." + (entry.privateFrequency() ? "private_chip" : "public_chip"),
                    entry.number()
                ))));
            }
        }
        nameInput.visible = show && editing;
        rename.visible = remove.visible = show && selected != null;
        // In edit mode rename becomes save and remove becomes cancel, and both lose their hint
        // tooltips.
        rename.setMessage(tr(editing ? "catalogue_save_name" : "catalogue_rename"));
        rename.setTooltip(editing ? null : Tooltip.create(tr("catalogue_rename_hint")));
        remove.setMessage(tr(editing ? "catalogue_cancel" : "catalogue_remove"));
        remove.setTooltip(editing ? null : Tooltip.create(tr("catalogue_remove_hint")));
    }

    void render(GuiGraphics graphics, int left) {
        graphics.drawString(font, tr("catalogue"), left, 34, TerminalGui.ACCENT, false);
        FrequencyContent.CatalogWindow window = menu.catalogue();
        // Shows the loading text unless a window has arrived and reports zero entries, in which
        // case it shows the empty text.
        if (window == null || window.total() == 0 || window.entryAt(offset) == null) {
            Component message = tr(window == null || window.total() != 0 ? "catalogue_loading" : "catalogue_empty");
            graphics.drawWordWrap(font, message, left, 47, panelWidth, TerminalGui.MUTED);
        }
        // The scrollbar appears only when there are more entries than rows.
        if (maxOffset() > 0) {
            int barHeight = listHeight;
            int right = left + panelWidth;
            int barX = right - SCROLLBAR_WIDTH;
            graphics.fill(barX, ROW_Y, right, ROW_Y + barHeight, -15394016);
            int thumb = ROW_Y + thumbY();
            graphics.fill(barX + 1, thumb, right - 1, thumb + thumbHeight(), dragging ? -8662053 : -10451823);
        }
    }

    /**
     * Two entries are the same channel when the number and the private flag match; a null second
     * entry never matches, but first must not be null.
     */
    private static boolean sameChannel(FrequencyContent.CatalogEntry first, FrequencyContent.CatalogEntry second) {
        return second != null
            && first.number() == second.number()
            && first.privateFrequency() == second.privateFrequency();
    }

    private static Component tr(String key) {
        return Component.translatable("gui.industrial_facilities.frequency." + key);
    }

    /**
     * A row button whose entry is assigned by refresh and which draws its own background and text
     * instead of the default button look.
     */
    private final class CatalogueRow extends Button {
        private FrequencyContent.CatalogEntry entry;
        private String frequency = "";
        private String name = "";
        private boolean selected;

        CatalogueRow(int x, int y, int width, int height, OnPress action) {
            super(Button.builder(Component.empty(), action).bounds(x, y, width, height));
        }

        void setFrequency(String frequency, String name, boolean selected) {
            this.frequency = frequency;
            this.name = name;
            this.selected = selected;
            // The combined label serves as the button message and as the single-line text in short
            // rows.
            Component label = Component.literal(frequency + " \u00b7 " + name);
            setMessage(selected ? label.copy().withStyle(ChatFormatting.AQUA) : label);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int background = selected ? -13609882 : isHoveredOrFocused() ? -13352629 : -14669520;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
            if (isFocused()) {
                graphics.renderOutline(getX(), getY(), getWidth(), getHeight(), -8662053);
            }
            int x = getX() + 6;
            int width = getWidth() - 12;
            int labelColor = selected ? TerminalGui.ACCENT : 14541798;
            // Tall rows show the frequency and the name on two lines.
            if (getHeight() >= 20) {
                int y = getY() + (getHeight() - 9 * 2) / 2;
                graphics.drawString(font, frequency, x, y, selected ? TerminalGui.ACCENT : TerminalGui.MUTED, false);
                graphics.drawString(font, fit(font, name, width), x, y + 9, 14541798, false);
            } else {
                int y = getY() + (getHeight() - 9) / 2;
                graphics.drawString(font, fit(font, getMessage().getString(), width), x, y, labelColor, false);
            }
        }

        private static String fit(Font font, String text, int width) {
            if (font.width(text) <= width) {
                return text;
            }
            // Shortens the text so that it fits within the width together with the trailing
            // ellipsis.
            return font.plainSubstrByWidth(text, width - font.width("\u2026")) + "\u2026";
        }
    }
}
