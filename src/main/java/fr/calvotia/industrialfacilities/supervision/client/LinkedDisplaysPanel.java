/*
 * Shows the player's linked displays as a paged list of selectable row buttons. Beside it is a
 * details area with rename, sector choice, sector apply and unlink controls. The owning screen
 * adds every widget through the constructor's callback, then drives the panel with refresh, page
 * and render. refresh rebuilds rows and control states from the menu's linkedDisplays and sectors,
 * so it must run again whenever those lists change. Selection is tracked by display id and
 * survives list updates while the display stays on the current page. Actions go to the server as
 * packets naming the menu's container and the selected display.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.access.client.TerminalGui;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;
import fr.calvotia.industrialfacilities.supervision.SupervisionMenu;
import fr.calvotia.industrialfacilities.supervision.SupervisionPackets;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Keeps linked-display browsing and action widgets in one focused component. */
final class LinkedDisplaysPanel {
    /**
     * Rows are 21 pixels apart for 20-pixel buttons; MARGIN insets the list on the left and the
     * details area on the right.
     */
    private static final int MAX_ROWS = 5, ROW_HEIGHT = 21, MARGIN = 14;

    private final SupervisionMenu menu;
    private final Font font;
    private final Button[] rows;
    private final UUID[] rowIds;
    private final Button rename, previousSector, nextSector, applySector, unlink;
    private final EditBox name;
    private final int width, contentY, navY, listWidth, detailsX, detailsWidth, sectorY;
    private final boolean compact;
    /**
     * Index in linkedDisplays of the first visible row; refresh keeps it on a page boundary.
     */
    private int first;
    /**
     * The display last applied to the widgets, compared with the next selection to decide whether
     * edited text and sector may be overwritten.
     */
    private SupervisionData.LinkedDisplay selected;
    private UUID selectedId;
    /**
     * Sector chosen locally with the arrows; it changes nothing until the apply button sends it.
     */
    private String sector = "";
    /**
     * Whether the panel is active; sector and page changes refresh with this value so they never
     * reveal a hidden panel.
     */
    private boolean shown;

    LinkedDisplaysPanel(SupervisionMenu menu, Font font, int x, int y, int width, int contentY, int navY,
            int listWidth, int detailsX, Consumer<AbstractWidget> add) {
        this.menu = menu; this.font = font; this.width = width; this.contentY = contentY; this.navY = navY;
        this.listWidth = listWidth; this.detailsX = detailsX; detailsWidth = width - MARGIN - detailsX;
        // Short dialogs use the compact layout.
        compact = navY - contentY < 110;
        // Fits as many rows as the content height allows, 1 to 5. A height of 100 gives 100 / 21 =
        // 4 rows and the compact layout; 130 gives 6, capped to 5.
        int rowCount = Math.clamp((navY - contentY) / ROW_HEIGHT, 1, MAX_ROWS);
        rows = new Button[rowCount];
        rowIds = new UUID[rowCount];
        for (int i = 0; i < rows.length; i++) {
            // Captures the slot index so each button reads whatever id refresh last stored for
            // that slot.
            int row = i;
            rows[i] = TerminalGui.button(x + MARGIN, y + contentY + i * ROW_HEIGHT, listWidth,
                    20, Component.empty(), ignored -> { selectedId = rowIds[row]; refresh(true); });
            add.accept(rows[i]);
        }
        int nameY = contentY + (compact ? 1 : 43);
        int renameWidth = 68;
        name = new EditBox(font, x + detailsX, y + nameY, detailsWidth - renameWidth - 6, 18, tr("display_name"));
        name.setMaxLength(SupervisionData.MAX_NAME); name.setHint(tr("display_name"));
        name.setTooltip(Tooltip.create(tr("default_name_hint")));
        add.accept(name);
        rename = TerminalGui.button(x + width - MARGIN - renameWidth, y + nameY - 1, renameWidth,
                20, tr("rename"), ignored -> send(SupervisionMenu.RENAME_DISPLAY,
                        name.getValue(), ""));

        sectorY = contentY + (compact ? 23 : 66);
        previousSector = TerminalGui.button(x + detailsX, y + sectorY, 22, 20,
                Component.literal("‹"), ignored -> chooseSector(-1));
        nextSector = TerminalGui.button(x + width - MARGIN - 22, y + sectorY, 22, 20,
                Component.literal("›"), ignored -> chooseSector(1));
        // In the compact layout the action buttons drop to the navigation row and lose 31 pixels
        // of width.
        int actionY = compact ? navY : contentY + 88;
        int actionWidth = detailsWidth - (compact ? 31 : 0);
        // Apply takes about 56% of the row after a 5-pixel gap, at most 100. Example: an action
        // width of 150 gives apply 145 * 56 / 100 = 81 and unlink the remaining 64.
        int applyWidth = Math.min(100, (actionWidth - 5) * 56 / 100);
        applySector = TerminalGui.button(x + detailsX, y + actionY, applyWidth, 20,
                tr("display_set_sector"), ignored -> send(SupervisionMenu.SELECT_DISPLAY_SECTOR,
                        "", sector));
        unlink = TerminalGui.button(x + detailsX + applyWidth + 5, y + actionY,
                actionWidth - applyWidth - 5, 20, tr("display_unlink"),
                ignored -> send(SupervisionMenu.UNLINK_DISPLAY, "", ""));
        for (Button button : new Button[] {rename, previousSector, nextSector, applySector, unlink})
            add.accept(button);
        // Starts hidden; the panel shows only once refresh(true) is called.
        refresh(false);
    }

    /**
     * Does nothing without a selection. The packet carries the container id, action code, text
     * value, sector and selected display id, with the trailing numbers at 0.
     */
    private void send(int action, String value, String actionSector) {
        if (selected != null) PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId,
                action, value, actionSector, selected.id(), 0, 0, 0));
    }

    /**
     * Cycles through the menu's sectors with wraparound. If the current sector is not listed,
     * indexOf gives -1: the next arrow picks index 0 and the previous arrow picks floorMod(-2,
     * size).
     */
    private void chooseSector(int direction) {
        if (menu.sectors.isEmpty()) return;
        int current = menu.sectors.indexOf(sector);
        sector = menu.sectors.get(Math.floorMod(current + direction, menu.sectors.size()));
        refresh(shown);
    }

    boolean hasPrevious() { return first > 0; }

    boolean hasNext() { return first + rows.length < menu.linkedDisplays.size(); }

    /**
     * Moves a whole page and clears the selection so refresh picks the new page's first row;
     * refresh also clamps an out-of-range start.
     */
    void page(int direction) { first += direction * rows.length; selectedId = null; refresh(shown); }

    /**
     * With active false every widget is hidden and the name field loses focus.
     */
    void refresh(boolean active) {
        shown = active;
        if (!shown) {
            name.setFocused(false);
            for (Button row : rows) row.visible = false;
            setControlsVisible(false);
            return;
        }
        List<SupervisionData.LinkedDisplay> displays = menu.linkedDisplays;
        // Clamps to the last page's start. Example: 12 displays over 5 rows allow starts up to 11
        // / 5 * 5 = 10; an empty list forces 0.
        first = Math.clamp(first, 0, Math.max(0, displays.size() - 1) / rows.length * rows.length);
        List<SupervisionData.LinkedDisplay> page = displays.subList(
                first, Math.min(first + rows.length, displays.size()));
        // Keeps the selected id if it is on this page, else falls back to the page's first
        // display, or null for an empty page.
        SupervisionData.LinkedDisplay selection = page.stream()
                .filter(display -> display.id().equals(selectedId)).findFirst()
                .orElse(page.isEmpty() ? null : page.getFirst());
        selectedId = selection == null ? null : selection.id();
        if (selection != null) {
            boolean changedSelection = selected == null || !selected.id().equals(selection.id());
            // The typed name is overwritten only on a new selection or when the display's listed
            // name changed, so refreshes keep an unsaved edit.
            if (changedSelection || !Objects.equals(selected.name(), selection.name())) name.setValue(selection.name());
            // The local sector choice resets on a new selection, when the display's sector
            // changed, or when the chosen sector is no longer listed.
            if (changedSelection || !Objects.equals(selected.sector(), selection.sector())
                    || !menu.sectors.contains(sector)) sector = selection.sector();
        }
        selected = selection;
        for (int i = 0; i < rows.length; i++) {
            Button row = rows[i];
            row.visible = i < page.size();
            rowIds[i] = row.visible ? page.get(i).id() : null;
            if (!row.visible) continue;
            SupervisionData.LinkedDisplay display = page.get(i);
            String prefix = display.id().equals(selectedId) ? "› " : "";
            // The selected row gets a marker prefix, and labels are cut to fit the button; the
            // tooltip keeps the full label, location and status.
            row.setMessage(Component.literal(font.plainSubstrByWidth(
                    prefix + label(display).getString(), listWidth - 8)));
            Component full = label(display).copy().append("\n")
                    .append(location(display)).append("\n").append(status(display));
            row.setTooltip(Tooltip.create(full));
        }
        setControlsVisible(selected != null);
        if (selected == null) return;
        // Rename is enabled only when the stripped text differs from the current name.
        rename.active = !name.getValue().strip().equals(selected.name());
        previousSector.active = nextSector.active = menu.sectors.size() > 1;
        applySector.active = menu.sectors.contains(sector) && !selected.sector().equals(sector);
        // Unlink is offered only for offline displays, overriding the visibility set just above.
        unlink.visible = !selected.online();
    }

    private void setControlsVisible(boolean visible) {
        name.visible = rename.visible = previousSector.visible = nextSector.visible =
                applySector.visible = unlink.visible = visible;
        if (!visible) name.setFocused(false);
    }

    void render(GuiGraphics g) {
        if (selected == null)
            line(g, tr("display_links_empty"), MARGIN, contentY + 4, width - 28, 0x97A6AE);
        else {
            if (!compact) {
                line(g, label(selected), detailsX, contentY + 2, detailsWidth, 0xFFE4F2F9);
                line(g, location(selected), detailsX, contentY + 15, detailsWidth, 0x97A6AE);
                Component sectorState = tr("sector_title", selected.sector().isEmpty() ? "—" : selected.sector());
                line(g, status(selected).copy().append(" · ").append(sectorState), detailsX, contentY + 28,
                        detailsWidth, GraphInk.color(selected.online() ? "online" : "offline"));
            }
            // The chosen sector is drawn between the two arrow buttons, so its width leaves room
            // for them.
            line(g, tr("sector_title", sector.isEmpty() ? "—" : sector), detailsX + 28, sectorY + 6,
                    detailsWidth - 54, 0xFFE4F2F9);
        }
        // displayStatus is used as a translation key suffix and shown on the navigation row,
        // narrower in the compact layout.
        if (!menu.displayStatus.isEmpty())
            line(g, tr(menu.displayStatus), 45, navY + 6, (compact ? detailsX : width - MARGIN - 26) - MARGIN - 35, 0x97A6AE);
    }

    private void line(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
        g.drawString(font, font.plainSubstrByWidth(text.getString(), maxWidth), x, y, color, false);
    }

    private static Component label(SupervisionData.LinkedDisplay display) {
        if (!display.name().isEmpty()) return Component.literal(display.name());
        // An unnamed display is labeled by its block position, or by the first 8 characters of its
        // id when its location is unknown.
        String location = display.location() == null ? display.id().toString().substring(0, 8)
                : display.location().position().toShortString();
        return tr("display_default_name", location);
    }

    private static Component location(SupervisionData.LinkedDisplay display) {
        SupervisionData.DisplayLocation location = display.location();
        if (location == null) return tr("display_location_unknown");
        ResourceLocation dimension = location.dimension();
        // Dimensions in the minecraft namespace show only their path; others show the full
        // namespaced id.
        String name = dimension.getNamespace().equals("minecraft")
                ? dimension.getPath() : dimension.toString();
        return Component.literal(location.position().toShortString() + " · " + name);
    }

    private static Component status(SupervisionData.LinkedDisplay display) {
        return tr(display.online() ? "state.online" : "state.offline");
    }

    /**
     * Prefixes every key with the supervision GUI translation namespace.
     */
    private static Component tr(String key, Object... arguments) {
        return Component.translatable("gui.industrial_facilities.supervision." + key, arguments);
    }
}
