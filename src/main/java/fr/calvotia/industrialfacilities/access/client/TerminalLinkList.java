/*
 * Shows a page of up to four device links inside a host screen, with buttons in absolute screen
 * coordinates and text drawn relative to the panel. The host supplies callbacks: add registers
 * each button, remove receives an offline link whose unlink button was pressed, and close runs
 * from the back button. The host calls update with the current links and flags, refresh then sets
 * button visibility and paging, and renderBackground and render draw the rows of the current page.
 */
package fr.calvotia.industrialfacilities.access.client;

import fr.calvotia.industrialfacilities.access.TerminalDevices;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Paged list of a terminal's device links, with unlink buttons for offline ones. */
final class TerminalLinkList {
    private static final int PAGE_SIZE = 4;
    /**
     * Row i starts at panel y 44 + 26 * i, so the fourth row starts at 122; each row background is
     * 24 px tall.
     */
    private static final int ROW_TOP = 44, ROW_HEIGHT = 26, INK = 0xDDE3E6;
    /**
     * Host panel size, used to right-align buttons and to size text.
     */
    private final int width, height;
    /**
     * One unlink button per row slot, reused on every page.
     */
    private final List<Button> unlink = new ArrayList<>();
    private final Button back, previous, next;
    private List<TerminalDevices.Link> links = List.of();
    /**
     * shown is set while the list is open; editable allows unlinking and comes from the host's
     * owner flag.
     */
    private boolean shown, editable;
    private int page;

    TerminalLinkList(int left, int top, int width, int height,
            Consumer<Button> add, Consumer<TerminalDevices.Link> remove,
            Runnable close) {
        this.width = width; this.height = height;
        for (int i = 0; i < PAGE_SIZE; i++) {
            int row = i;
            // Buttons end 14 px from the panel's right edge, 2 px inside their row.
            Button button = TerminalGui.button(left + width - 79,
                    top + ROW_TOP + i * ROW_HEIGHT + 2, 65, 20,
                    tr("unlink_device"), ignored -> {
                        // Resolves the link at click time and checks again the conditions refresh
                        // uses for visibility, so pressing a row that has come online or emptied
                        // does nothing.
                        TerminalDevices.Link link = at(row);
                        if (shown && editable && link != null && !link.available()) remove.accept(link);
                    });
            unlink.add(button);
            add.accept(button);
        }
        back = TerminalGui.button(left + 14, top + 153, 70, 20, tr("devices_back"),
                ignored -> close.run());
        previous = TerminalGui.button(left + width - 110, top + 153, 25, 20,
                Component.literal("‹"), ignored -> { page--; refresh(); });
        next = TerminalGui.button(left + width - 39, top + 153, 25, 20,
                Component.literal("›"), ignored -> { page++; refresh(); });
        add.accept(back); add.accept(previous); add.accept(next);
        // Starts hidden, since shown is false until update sets it.
        refresh();
    }

    void update(List<TerminalDevices.Link> devices, boolean shown, boolean editable) {
        // Compares the list by identity: the host calls this on every refresh, and only a new list
        // object or a changed flag causes work.
        if (links == devices && this.shown == shown && this.editable == editable) return;
        links = devices; this.shown = shown; this.editable = editable; refresh();
    }

    private void refresh() {
        // Clamps the page after the list shrinks.
        page = Math.clamp(page, 0, pages() - 1);
        for (int i = 0; i < unlink.size(); i++) {
            TerminalDevices.Link link = at(i);
            Button button = unlink.get(i);
            // An unlink button shows only for offline links while the list is open and editable;
            // its tooltip gives the position, preceded by the name when there is one.
            button.visible = shown && editable && link != null && !link.available();
            button.active = button.visible;
            button.setTooltip(button.visible ? Tooltip.create(
                    Component.literal(link.name().isEmpty()
                    ? link.position().toShortString()
                    : link.name() + "\n" + link.position().toShortString())) : null);
        }
        back.visible = shown;
        // Page arrows appear only when there is more than one page.
        previous.visible = next.visible = shown && pages() > 1;
        previous.active = page > 0; next.active = page + 1 < pages();
    }

    private TerminalDevices.Link at(int row) {
        // Page 1, row 2 maps to link 6; an index past the end gives null.
        int index = page * PAGE_SIZE + row;
        return index < links.size() ? links.get(index) : null;
    }
    /**
     * Ceiling division with at least one page, even when there are no links.
     */
    private int pages() { return Math.max(1, (links.size() + PAGE_SIZE - 1) / PAGE_SIZE); }

    void renderBackground(GuiGraphics g, int left, int top) {
        // Stops at the first empty row, so a short last page draws only the rows it has.
        for (int i = 0; i < PAGE_SIZE && at(i) != null; i++) {
            int y = top + ROW_TOP + i * ROW_HEIGHT;
            g.fill(left + 14, y, left + width - 14, y + ROW_HEIGHT - 2, 0xFF1B2026);
        }
    }

    void render(GuiGraphics g, Font font, String status) {
        g.drawString(font, tr("devices"), 14, 32, TerminalGui.ACCENT, false);
        if (links.isEmpty()) g.drawString(font, tr("devices_empty"), 14, 59, TerminalGui.MUTED, false);
        for (int i = 0; i < PAGE_SIZE; i++) {
            TerminalDevices.Link link = at(i);
            if (link == null) break;
            int y = ROW_TOP + i * ROW_HEIGHT;
            String label = switch (link.kind()) {
                case DOOR -> "device_door";
                case TERMINAL -> "device_terminal";
                case EMITTER -> "device_emitter";
            };
            String location = tr(label, link.position().toShortString()).getString();
            String state = tr(link.available() ? "device_online" : "device_offline").getString();
            // A named link shows its name as the title and its state plus location as the detail;
            // an unnamed one shows location, then state.
            String title = link.name().isEmpty() ? location : link.name();
            String detail = link.name().isEmpty() ? state : state + " · " + location;
            // Text narrows while an unlink button takes the row's right side: at width 300 it is
            // 196 px instead of 260.
            int textWidth = unlink.get(i).visible ? width - 104 : width - 40;
            g.drawString(font, font.plainSubstrByWidth(title, textWidth), 20, y + 4, INK, false);
            g.drawString(font, font.plainSubstrByWidth(detail, textWidth), 20, y + 14,
                    link.available() ? TerminalGui.ACCENT : 0xD8AA92, false);
        }
        if (pages() > 1) {
            // Centres the counter between the arrows: previous ends at width - 85 and next starts
            // at width - 39, and their midpoint is width - 62.
            g.drawCenteredString(font, (page + 1) + "/" + pages(), width - 62, 159, INK);
        }
        // Only fully prefixed status keys are shown here; any other status falls back to the
        // generic device hint.
        Component message = status.startsWith("gui.industrial_facilities.")
                ? Component.translatable(status)
                : tr("devices_hint");
        g.drawString(font, font.plainSubstrByWidth(message.getString(), width - 28),
                14, height - 21, INK, false);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(
                "gui.industrial_facilities.access." + key, args);
    }
}
