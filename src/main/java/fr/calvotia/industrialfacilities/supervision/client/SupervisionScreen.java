/*
 * Client screen for the supervision menu, which shows a sector's network of devices and lets an
 * editing player change it. In TERMINAL mode it only offers a sector field and a save button. In
 * the other modes a row of tabs switches between door and terminal lists, an event list, a
 * zoomable graph, a sector picker and, with the editor, a display-link panel. Every change goes to
 * the server as a packet, and the screen then reflects the updated menu. The field `tab`, the
 * scroll index `first`, `selected`, `drag`, `pan` and `zoom` are shared by the input handlers,
 * ticking and painting. Most handlers first call syncSector so that a new canvas or sector resets
 * stale view state before the input is used.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.access.client.TerminalGui;
import fr.calvotia.industrialfacilities.frequency.FrequencyEncoding;
import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;
import fr.calvotia.industrialfacilities.supervision.NetworkView;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;
import fr.calvotia.industrialfacilities.supervision.SupervisionMenu;
import fr.calvotia.industrialfacilities.supervision.SupervisionPackets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class SupervisionScreen extends AbstractContainerScreen<SupervisionMenu> {
    /**
     * Indices into TABS. The list code uses 0 (doors), 1 (terminals) and 2 (events) as literals,
     * so `tab < 2` means a searchable node list.
     */
    private static final int GRAPH_TAB = 3;
    private static final int SECTORS_TAB = 4;
    private static final int DISPLAYS_TAB = 5;
    /**
     * Number of sector buttons created; sectorRows() may show fewer when the content area is
     * short.
     */
    private static final int SECTOR_ROWS = 5;
    /**
     * Translation keys in tab order. The last entry is only given a button when the editor is
     * present, because init builds TABS.length - 1 tabs otherwise.
     */
    private static final String[] TABS = {"doors", "terminals", "events", "graph", "sectors", "display_links"};
    /**
     * Entries stay null for tabs that init did not create, which is why select checks each one
     * before use.
     */
    private final Button[] tabButtons = new Button[TABS.length];
    private final Button[] sectorButtons = new Button[SECTOR_ROWS];
    /**
     * Kept across init calls, so resizing a WORLD-mode screen reopens the same tab through
     * select(tab).
     */
    private int tab;
    /**
     * Index of the first visible row in the current list, event list or sector page. On the
     * sectors tab it stays a multiple of sectorRows().
     */
    private int first;
    /**
     * Local graph page index. It is ignored when controlsDisplay() is true, where the menu's
     * displayPage is used instead.
     */
    private int graphPage;
    /**
     * Node id picked in a list or on the graph. When it is null or filtered out, chosen() falls
     * back to the first list row.
     */
    private UUID selected;
    private EditBox search;
    private EditBox sector;
    private EditBox sectorName;
    private EditBox deviceName;
    private Button prev;
    private Button next;
    private Button pair;
    private Button removeSector;
    private Button rename;
    private Button resetLayout;
    private Button renameSector;
    private Button routeButton;
    /**
     * Id of the node whose name is loaded into deviceName. refreshEditor rewrites the field only
     * when this changes, so text being typed survives every tick.
     */
    private UUID nameTarget;
    private Drag drag;
    /**
     * Size of the list last painted. renderLabels stores it and step uses it to clamp scrolling.
     */
    private int itemCount;
    /**
     * Sector last handled by syncSector, compared with menu.sector to detect a change or rename.
     */
    private String displayedSector;
    private LinkedDisplaysPanel linkedDisplays;
    /**
     * Canvas the current zoom and pan were fitted to. A different canvas makes syncSector reset
     * both.
     */
    private GraphLayout.Canvas displayedCanvas = GraphLayout.Canvas.DEFAULT;
    /**
     * Multiplier over fitScale(). mouseScrolled keeps it between 1 and 1.4 / fitScale(), so the
     * drawn scale never goes below the fit or above 1.4.
     */
    private double zoom = 1;
    /**
     * Screen-pixel offset of the canvas origin from the map's top-left corner, clamped by panTo.
     */
    private double panX;
    private double panY;
    private Pan pan;
    /**
     * Becomes true once a left-button pan has moved more than 3 pixels. A left click that never
     * moved is then treated as a route click on release.
     */
    private boolean panMoved;
    /**
     * Cache key for graphPage(): the view object and page index the cached arrangedPage was built
     * from.
     */
    private NetworkView arrangedView;
    private int arrangedIndex;
    private GraphLayout.Page arrangedPage;
    /**
     * Inputs of the last graph paint. renderGraph rebuilds the frame, signals and timers only when
     * page, drag, sector or route preview differ from these.
     */
    private GraphLayout.Page paintedPage;
    private List<GraphLayout.Point> graphTimedNodes = List.of();
    private Drag paintedDrag;
    private String paintedSector;
    private WorldGraphSurface.Frame graphFrame;
    private List<GraphSignalPainter.Travel> graphSignals = List.of();
    /**
     * The editor reports finished edits through these three callbacks, each of which sends a
     * packet for the current sector and page.
     */
    private final GraphRouteEditor routeEditor = new GraphRouteEditor(this::saveRoute, this::saveSocket, this::joinRoutes);
    private boolean routeMode;
    private GraphRouteEditor.Preview paintedRoute;
    private static final int MARGIN = 14;
    private static final int CONTENT_Y = 55;
    private static final int MAP_X = 14;
    private static final int MAP_Y = 55;
    /**
     * List rows start here, leaving room for the search box placed 23 pixels higher. The event
     * list has no search box and starts at CONTENT_Y instead.
     */
    private static final int LIST_Y = 78;
    private static final int LIST_ROW = 15;
    private static final int SECTOR_ROW = 21;

    public SupervisionScreen(SupervisionMenu menu, Inventory player, Component title) {
        super(menu, player, title);
        // Preliminary size; init recomputes both dimensions clamped to the window before widgets
        // are placed.
        imageWidth = 448;
        imageHeight = menu.mode == SupervisionMenu.TERMINAL ? 120 : hasEditor() ? 324 : 246;
    }

    private static Component tr(String name, Object... args) {
        return Component.translatable("gui.industrial_facilities.supervision." + name, args);
    }

    /**
     * Every button on the screen is built here with a 20-pixel height and a position relative to
     * the panel's top-left corner, and is registered as a widget.
     */
    private Button button(int x, int y, int width, Component text, Runnable action) {
        return addRenderableWidget(new Button(Button.builder(text, ignored -> action.run()).bounds(leftPos + x, topPos + y, width, 20)) {
            // Shrinks labels that do not fit the button width
            @Override
            public void renderString(GuiGraphics g, Font font, int color) {
                int textWidth = font.width(getMessage());
                int available = getWidth() - 6;
                if (textWidth <= available) {
                    super.renderString(g, font, color);
                    return;
                }
                // Labels wider than the button minus 6 pixels of padding are scaled down. For
                // example, 120-pixel text on an 80-pixel button gets 74 / 120, about 0.62.
                float scale = (float) available / textWidth;
                g.pose().pushPose();
                // Scaling happens around the button centre, which is why the text is then drawn at
                // minus half its width and height.
                g.pose().translate(getX() + getWidth() / 2f, getY() + getHeight() / 2f, 0);
                g.pose().scale(scale, scale, 1);
                g.drawString(font, getMessage(), -textWidth / 2, -font.lineHeight / 2 + 1, color, true);
                g.pose().popPose();
            }
        });
    }

    private int inventoryY() {
        // The bottom 81 pixels hold the player inventory slots.
        return imageHeight - 81;
    }

    private int footerY() {
        // Editor footer row with the sector field, the add, remove and pair buttons and the
        // pairing slot.
        return inventoryY() - 26;
    }

    private int navigationY() {
        // Row of the page arrows and rename controls. With the editor (height 324) this is 324 -
        // 81 - 26 - 24 = 193; without it (height 246) it is 218.
        return hasEditor() ? footerY() - 24 : imageHeight - 28;
    }

    private int listWidth() {
        // Left column takes 42% of the inner width after margins and the 12-pixel gap. At width
        // 448 that is 408 * 42 / 100 = 171, so detailsX() is 197 and detailsWidth() is 237.
        return (imageWidth - 28 - 12) * 42 / 100;
    }

    private int detailsX() {
        return MARGIN + listWidth() + 12;
    }

    private int detailsWidth() {
        return imageWidth - MARGIN - detailsX();
    }

    private boolean compactContent() {
        // True when fewer than 56 pixels remain between the content top and the navigation row.
        // The sector-rename label is then skipped and its field moves up.
        return navigationY() - CONTENT_Y < 56;
    }

    private boolean showsFrequencyButton() {
        return menu.edit && (menu.mode == SupervisionMenu.WORLD || menu.mode == SupervisionMenu.DISPLAY);
    }

    private int frequencyButtonWidth() {
        return imageWidth >= 400 ? 105 : 87;
    }

    private int frequencyButtonX() {
        return imageWidth - MARGIN - frequencyButtonWidth();
    }

    private int headerWidth() {
        // At width 448 this gives 165; it caps the room the title may take before the sector label
        // begins.
        return Math.min(174, imageWidth * 37 / 100);
    }

    private int sectorRight() {
        // The sector label ends 10 pixels before the frequency button when that button is shown,
        // else at the right margin.
        return showsFrequencyButton() ? frequencyButtonX() - 10 : imageWidth - MARGIN;
    }

    private Component header() {
        // A named display shows its own name instead of the screen title.
        return menu.mode == SupervisionMenu.DISPLAY && !menu.displayName.isEmpty()
                ? Component.literal(menu.displayName)
                : title;
    }

    private int sectorLeft() {
        // The sector label starts 10 pixels after the title's drawn width, which is capped at
        // headerWidth().
        return MARGIN + Math.min(font.width(header()), headerWidth()) + 10;
    }

    private Component sectorLabel() {
        return tr("sector_title", menu.sector.isEmpty() ? "—" : menu.sector);
    }

    @Override
    protected void init() {
        // Widgets are rebuilt on every init, so an unfinished pan gesture is dropped.
        pan = null;
        // The panel is clamped to the window with a few pixels of border, so on small windows
        // every derived layout value shrinks as well.
        imageWidth = Math.min(menu.mode == SupervisionMenu.TERMINAL ? 368 : 448, width - 12);
        imageHeight = Math.min(menu.mode == SupervisionMenu.TERMINAL ? 120 : hasEditor() ? 324 : 246, height - 10);
        super.init();
        // Re-clamps the existing pan against the new map size, keeping the view position across a
        // resize.
        panTo(panX, panY);
        linkedDisplays = null;
        paintedPage = null;
        // Recording the current sector here stops syncSector from treating a resize as a sector
        // change and resetting the page or selection.
        displayedSector = menu.sector;
        // TERMINAL mode returns before tabs, search, arrows or editor widgets exist. Later code
        // that touches them checks for null.
        if (menu.mode == SupervisionMenu.TERMINAL) {
            sectorField(MARGIN, 76, imageWidth - 116);
            button(imageWidth - 94, 75, 80, tr("save"), () -> send(SupervisionMenu.SAVE_SECTOR, sector.getValue()));
            return;
        }
        if (showsFrequencyButton()) {
            button(frequencyButtonX(), 3, frequencyButtonWidth(), Component.translatable("gui.industrial_facilities.frequency.short_title"), () -> send(SupervisionMenu.FREQUENCIES, ""));
        }
        // The display-link tab is only built with the editor.
        int count = hasEditor() ? TABS.length : TABS.length - 1;
        int[] naturalWidths = new int[count];
        int naturalTotal = 0;
        for (int i = 0; i < count; i++) {
            // Natural width is the label with the selection marker plus 12 pixels of padding, so a
            // tab does not grow when it is selected.
            naturalWidths[i] = font.width(Component.literal("› ").append(tr(TABS[i]))) + 12;
            naturalTotal += naturalWidths[i];
        }
        int gap = 3;
        int space = imageWidth - 28 - (count - 1) * gap;
        int x = MARGIN;
        int remaining = space;
        for (int i = 0; i < count; i++) {
            int index = i;
            // With spare room each tab gets its natural width plus an equal share of the extra;
            // otherwise widths shrink in proportion. The last tab takes whatever is left so the
            // row exactly fills the space. For example, with 6 tabs at width 448 the space is 448
            // - 28 - 15 = 405; if natural widths total 300, each gets 17 extra and the last
            // absorbs rounding.
            int tabWidth = i == count - 1 ? remaining
                    : space >= naturalTotal
                    ? naturalWidths[i] + (space - naturalTotal) / count
                    : space * naturalWidths[i] / naturalTotal;
            tabButtons[i] = button(x, 30, tabWidth, tr(TABS[i]), () -> select(index));
            x += tabWidth + gap;
            remaining -= tabWidth;
        }
        // All five sector buttons are created up front. refreshSectorButtons decides which are
        // visible and what they show.
        for (int row = 0; row < sectorButtons.length; row++) {
            int index = row;
            sectorButtons[row] = button(MARGIN, CONTENT_Y + row * SECTOR_ROW, listWidth(), Component.empty(), () -> {
                int item = first + index;
                // The bound check covers a sector list that shrank since the button was labelled.
                if (item < menu.sectors.size()) {
                    send(SupervisionMenu.SELECT_SECTOR, menu.sectors.get(item));
                }
            });
        }
        search = new EditBox(font, leftPos + MARGIN, topPos + LIST_Y - 23, listWidth(), 17, tr("search"));
        search.setHint(tr("search"));
        search.setMaxLength(40);
        // Any edit of the query jumps back to the first row, because the old scroll index may
        // point past the filtered list.
        search.setResponder(value -> first = 0);
        addRenderableWidget(search);
        prev = button(MARGIN, navigationY(), 24, Component.literal("‹"), () -> step(-1));
        next = button(imageWidth - MARGIN - 24, navigationY(), 24, Component.literal("›"), () -> step(1));
        // The starting tab is chosen after search exists, since select changes its visibility.
        // Portable consoles open on the graph; displays open on sectors until a sector is set;
        // other modes reopen the tab last used.
        if (menu.mode == SupervisionMenu.PORTABLE) {
            select(GRAPH_TAB);
        } else if (menu.mode == SupervisionMenu.DISPLAY) {
            select(menu.sector.isEmpty() ? SECTORS_TAB : GRAPH_TAB);
        } else {
            select(tab);
        }
        if (hasEditor()) {
            // The footer is laid out from right to left: the 16-pixel pairing slot at the edge,
            // then pair, remove and add buttons of equal width. At width 448, part is 78 and
            // pairingX 418, pairX 332, removeX 248 and addX 164, leaving 144 pixels for the sector
            // field.
            int pairingX = imageWidth - MARGIN - 16;
            int part = (imageWidth - 58) / 5;
            int pairX = pairingX - 8 - part;
            int removeX = pairX - 6 - part;
            int addX = removeX - 6 - part;
            // Moves the menu's slots so the pairing slot and player inventory line up with this
            // layout.
            menu.layoutSlots(imageWidth, inventoryY(), pairingX, footerY() + 2);
            sectorField(MARGIN, footerY() + 1, addX - MARGIN - 6);
            button(addX, footerY(), part, tr("add_sector"), () -> send(SupervisionMenu.SAVE_SECTOR, sector.getValue()));
            removeSector = button(removeX, footerY(), part, tr("remove_sector"), () -> send(SupervisionMenu.REMOVE_SECTOR, menu.sector));
            removeSector.active = !menu.sector.isEmpty();
            removeSector.setTooltip(Tooltip.create(tr("remove_sector_hint")));
            // The field sits 14 pixels lower when the "new sector name" label has room above it.
            sectorName = new EditBox(font, leftPos + detailsX(), topPos + CONTENT_Y + (compactContent() ? 0 : 14), detailsWidth(), 18, tr("new_sector_name"));
            sectorName.setMaxLength(24);
            sectorName.setValue(menu.sector);
            sectorName.setHint(tr("new_sector_name"));
            sectorName.setResponder(value -> refreshSectorRename());
            addRenderableWidget(sectorName);
            // Sends a null node and null placement, which sendEdit turns into page and coordinates
            // of zero.
            renameSector = button(detailsX(), CONTENT_Y + (compactContent() ? 21 : 35), detailsWidth(), tr("rename_sector"), () -> sendEdit(SupervisionMenu.RENAME_SECTOR, null, sectorName.getValue(), null));
            refreshSectorRename();
            pair = button(pairX, footerY(), part, tr("pair"), () -> send(SupervisionMenu.PAIR, ""));
            int nameX = 45;
            int renameX = imageWidth - MARGIN - 109;
            // The name field runs from just right of the previous-page arrow to 6 pixels before
            // the rename button.
            deviceName = new EditBox(font, leftPos + nameX, topPos + navigationY() + 1, renameX - nameX - 6, 17, tr("device_name"));
            deviceName.setMaxLength(SupervisionData.MAX_NAME);
            deviceName.setHint(tr("device_name"));
            deviceName.setTooltip(Tooltip.create(tr("default_name_hint")));
            addRenderableWidget(deviceName);
            // Reads nameTarget at click time, so the rename applies to whichever node the field
            // currently belongs to.
            rename = button(renameX, navigationY(), 78, tr("rename"), () -> sendEdit(SupervisionMenu.RENAME, nameTarget, deviceName.getValue(), null));
            routeButton = button(imageWidth - MARGIN - 93, CONTENT_Y, 45, tr("route_mode"), () -> {
                // Toggling route mode also cancels any node drag and route-editor state, so no
                // gesture continues into the other mode.
                routeMode = !routeMode;
                drag = null;
                routeEditor.clear();
                refreshEditor();
            });
            routeButton.setTooltip(Tooltip.create(tr("route_controls")));
            // In route mode this resets the routes; otherwise it sends RESET_LAYOUT and returns to page
            // 0.
            resetLayout = button(imageWidth - MARGIN - 45, CONTENT_Y, 45, tr("auto_layout"), () -> {
                if (routeMode) {
                    routeEditor.reset();
                } else {
                    graphPage = 0;
                    sendEdit(SupervisionMenu.RESET_LAYOUT, null, "", null);
                }
            });
            // Clearing nameTarget makes the following refreshEditor load the selected node's name
            // into the newly built field.
            nameTarget = null;
            drag = null;
            refreshEditor();
            linkedDisplays = new LinkedDisplaysPanel(menu, font, leftPos, topPos, imageWidth, CONTENT_Y, navigationY(), listWidth(), detailsX(), this::addRenderableWidget);
            refreshDisplayLinks();
        }
    }

    private void select(int index) {
        tab = index;
        for (int i = 0; i < tabButtons.length; i++) {
            if (tabButtons[i] != null) {
                // Only the active tab shows the "› " marker.
                tabButtons[i].setMessage(i == index ? Component.literal("› ").append(tr(TABS[i])) : tr(TABS[i]));
            }
        }
        // On the sectors tab the list opens on the page holding the current sector: index 7 with 5
        // rows gives 7 / 5 * 5 = 5. A missing sector gives -1, clamped to 0.
        first = tab == SECTORS_TAB ? Math.max(0, menu.sectors.indexOf(menu.sector)) / sectorRows() * sectorRows() : 0;
        // Changing tab drops drags, pans and route mode, since each belongs to the tab it started
        // on.
        drag = null;
        pan = null;
        routeMode = false;
        routeEditor.clear();
        // The search box only applies to the door and terminal lists.
        search.visible = tab < 2;
        if (!search.visible) {
            search.setFocused(false);
        }
        refreshSectorButtons();
        refreshSectorRename();
        refreshEditor();
        refreshDisplayLinks();
    }

    private void sectorField(int x, int y, int w) {
        sector = new EditBox(font, leftPos + x, topPos + y, w, 17, tr("sector"));
        sector.setMaxLength(24);
        sector.setHint(tr("sector"));
        // The terminal field starts with the current sector; the editor's add field starts empty.
        if (menu.mode == SupervisionMenu.TERMINAL) {
            sector.setValue(menu.sector);
        }
        addRenderableWidget(sector);
    }

    private void send(int kind, String value) {
        PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, kind, value));
    }

    private void sendEdit(int kind, UUID node, String value, GraphLayout.Placement placement) {
        // Besides the kind and text, this carries the current sector, the target node and a
        // placement. A missing placement is sent as page 0 at 0, 0.
        PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, kind, value, menu.sector, node,
                placement == null ? 0 : placement.page(), placement == null ? 0 : placement.x(), placement == null ? 0 : placement.y()));
    }

    private void saveRoute(GraphRoutes.Key key, List<GraphRoutes.Bend> points) {
        // Route edits target the page currently shown, whether it comes from the local index or
        // the display's page.
        PacketDistributor.sendToServer(new SupervisionPackets.EditRoute(menu.containerId, menu.sector, graphPage().index(), key, points));
    }

    private void saveSocket(GraphRoutes.SocketKey key, GraphRoutes.Socket socket) {
        PacketDistributor.sendToServer(new SupervisionPackets.EditSocket(menu.containerId, menu.sector, graphPage().index(), key, socket));
    }

    private void joinRoutes(GraphRoutes.Key child, GraphRoutes.Key parent) {
        PacketDistributor.sendToServer(new SupervisionPackets.JoinRoutes(menu.containerId, menu.sector, graphPage().index(), child, parent));
    }

    private void step(int direction) {
        if (tab == GRAPH_TAB) {
            routeEditor.clear();
            // An editable display pages through the server, which updates menu.displayPage.
            // Elsewhere the local index moves and GraphLayout.page receives it as is.
            if (controlsDisplay()) {
                PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, SupervisionMenu.DISPLAY_PAGE, "", "", null, direction, 0, 0));
            } else {
                graphPage += direction;
            }
        } else if (tab == DISPLAYS_TAB) {
            linkedDisplays.page(direction);
            refreshDisplayLinks();
        } else if (tab == SECTORS_TAB) {
            // Sector pages move by whole pages and stay between 0 and the start of the last page.
            first = Math.clamp(first + direction * sectorRows(), 0, lastSectorPage());
            refreshSectorButtons();
        } else {
            // Lists scroll by a full page, and the last page is always full. For example, 23 items
            // in 7 rows allow first values up to 16.
            first = Math.clamp(first + direction * rows(), 0, Math.max(0, itemCount - rows()));
        }
    }

    private int rows() {
        // The event list starts 23 pixels higher, so it fits one more row. With navigationY 218 a
        // node list has (218 - 78 - 3) / 15 = 9 rows and the event list (218 - 55 - 3) / 15 = 10.
        return Math.max(1, (navigationY() - (tab == 2 ? LIST_Y - 23 : LIST_Y) - 3) / LIST_ROW);
    }

    private int sectorRows() {
        // With navigationY 193 this is 138 / 21 = 6, clamped to the 5 buttons that exist.
        return Math.clamp((navigationY() - CONTENT_Y) / SECTOR_ROW, 1, SECTOR_ROWS);
    }

    private boolean hasEditor() {
        return menu.mode == SupervisionMenu.WORLD && menu.edit;
    }

    private boolean controlsDisplay() {
        return menu.mode == SupervisionMenu.DISPLAY && menu.edit;
    }

    private int mapWidth() {
        // With the editor, 104 pixels on the right are left for the route and layout buttons and
        // the hint text beside the map.
        return imageWidth - MAP_X * 2 - (hasEditor() ? 104 : 0);
    }

    private int mapHeight() {
        return Math.max(22, navigationY() - MAP_Y - 4);
    }

    private double fitScale() {
        GraphLayout.Canvas canvas = menu.view.canvas();
        // The canvas is shrunk to fit both map dimensions but never enlarged. A 600 by 300 canvas
        // in a 420 by 159 map gives min(0.7, 0.53) = 0.53.
        return Math.min(1, Math.min((double) mapWidth() / canvas.width(), (double) mapHeight() / canvas.height()));
    }

    private double mapScale() {
        return fitScale() * zoom;
    }

    private boolean insideMap(double x, double y) {
        // Takes screen coordinates, as passed to the mouse handlers.
        return x >= leftPos + MAP_X && x < leftPos + MAP_X + mapWidth()
                && y >= topPos + MAP_Y && y < topPos + MAP_Y + mapHeight();
    }

    private void panTo(double x, double y) {
        GraphLayout.Canvas canvas = menu.view.canvas();
        double scaledWidth = canvas.width() * mapScale();
        double scaledHeight = canvas.height() * mapScale();
        // At least this many pixels of canvas, up to 24, must stay inside the map on every side.
        // With a 420-wide map and a canvas 318 pixels wide after scaling, panX is clamped to
        // between -294 and 396.
        double visibleX = Math.min(24, Math.min(mapWidth(), scaledWidth) / 2);
        double visibleY = Math.min(24, Math.min(mapHeight(), scaledHeight) / 2);
        panX = Math.clamp(x, visibleX - scaledWidth, mapWidth() - visibleX);
        panY = Math.clamp(y, visibleY - scaledHeight, mapHeight() - visibleY);
    }

    private GraphLayout.Page graphPage() {
        // Rebuilds the arranged page only when the menu holds a different view object or the page
        // index changed, so painting and hit tests between updates reuse the same page.
        int page = controlsDisplay() ? menu.displayPage : graphPage;
        if (arrangedView != menu.view || arrangedIndex != page) {
            arrangedView = menu.view;
            arrangedIndex = page;
            arrangedPage = GraphLayout.page(menu.view, page);
        }
        return arrangedPage;
    }

    private boolean editing() {
        // Layout and name edits need a WORLD-mode editor with a sector selected.
        return menu.mode == SupervisionMenu.WORLD && menu.edit && !menu.sector.isEmpty();
    }

    private List<NetworkView.Node> filtered() {
        String query = search.getValue().strip().toLowerCase(Locale.ROOT);
        // The doors tab keeps only door nodes and the terminals tab every other kind. The query is
        // lowercased and matched against the lowercased display name and against the position
        // text.
        return menu.view.nodes().stream()
                .filter(n -> tab == 0 ? n.kind().equals("door") : !n.kind().equals("door"))
                .filter(n -> GraphInk.display(n).toLowerCase(Locale.ROOT).contains(query) || n.position().contains(query))
                .toList();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Runs before the refreshes below so that they see a sector or canvas change already
        // applied.
        syncSector();
        if (search != null) {
            search.visible = tab < 2;
            if (!search.visible) {
                search.setFocused(false);
            }
        }
        if (pair != null) {
            // Pairing needs both a sector and an item in the pairing slot.
            pair.active = !menu.sector.isEmpty() && menu.getSlot(0).hasItem();
        }
        if (removeSector != null) {
            removeSector.active = !menu.sector.isEmpty();
        }
        if (routeMode) {
            routeEditor.tick(graphPage());
        }
        // refreshDisplayLinks runs after refreshSectorButtons so that, on the display-link tab,
        // the panel's paging state decides the arrows.
        refreshSectorButtons();
        refreshSectorRename();
        refreshEditor();
        refreshDisplayLinks();
    }

    private void refreshDisplayLinks() {
        if (linkedDisplays == null) {
            return;
        }
        // The panel is told whether its tab is showing.
        linkedDisplays.refresh(tab == DISPLAYS_TAB);
        if (tab == DISPLAYS_TAB) {
            prev.active = linkedDisplays.hasPrevious();
            next.active = linkedDisplays.hasNext();
        }
    }

    private void syncSector() {
        // A new canvas size invalidates zoom and pan, so the view returns to the fitted scale at
        // the origin and any gesture in progress is dropped.
        if (!displayedCanvas.equals(menu.view.canvas())) {
            displayedCanvas = menu.view.canvas();
            zoom = 1;
            panTo(0, 0);
            drag = null;
            pan = null;
            routeEditor.clear();
        }
        if (Objects.equals(displayedSector, menu.sector)) {
            return;
        }
        // A rename keeps the page, selection and scroll position; any other sector change resets
        // them. The TERMINAL field is only overwritten if it still shows the old name, so text being
        // typed is kept.
        boolean renamed = menu.consumeSectorRename(displayedSector);
        if (menu.mode == SupervisionMenu.TERMINAL && sector != null && sector.getValue().equals(displayedSector)) {
            sector.setValue(menu.sector);
        }
        // Sector name fields and gesture state are updated for both renames and real sector
        // changes; only the page, selection and scroll reset below are skipped for a rename.
        displayedSector = menu.sector;
        if (sectorName != null) {
            sectorName.setValue(menu.sector);
        }
        drag = null;
        pan = null;
        routeEditor.clear();
        if (renamed) {
            return;
        }
        graphPage = 0;
        selected = null;
        // On the sectors tab the scroll position is kept, and refreshSectorButtons clamps it to
        // the new list.
        if (tab != SECTORS_TAB) {
            first = 0;
        }
    }

    private void refreshSectorRename() {
        if (renameSector == null) {
            return;
        }
        // Renaming is offered only on the sectors tab while editing a selected sector.
        boolean visible = tab == SECTORS_TAB && editing();
        renameSector.visible = sectorName.visible = visible;
        if (!visible) {
            sectorName.setFocused(false);
        }
        String value = sectorName.getValue().strip();
        // Enabled only for a non-blank name that differs from the current sector other than by
        // letter case.
        renameSector.active = visible && !value.isEmpty() && !value.equalsIgnoreCase(menu.sector);
    }

    private int lastSectorPage() {
        // Start index of the last sector page: 12 sectors in pages of 5 give 11 / 5 * 5 = 10, and
        // an empty list gives 0.
        return Math.max(0, menu.sectors.size() - 1) / sectorRows() * sectorRows();
    }

    private void refreshSectorButtons() {
        // In TERMINAL mode the arrows are never created, so there is nothing to update.
        if (prev == null || next == null) {
            return;
        }
        boolean visible = tab == SECTORS_TAB;
        if (visible) {
            first = Math.min(first, lastSectorPage());
        }
        for (int row = 0; row < sectorButtons.length; row++) {
            Button button = sectorButtons[row];
            int item = first + row;
            // A row shows only if it fits in sectorRows() and maps to an existing sector.
            button.visible = visible && row < sectorRows() && item < menu.sectors.size();
            if (button.visible) {
                String name = menu.sectors.get(item);
                // A display without edit rights lists its sectors but cannot switch them.
                button.active = menu.mode != SupervisionMenu.DISPLAY || menu.edit;
                Component label = tr("sector_title", name);
                button.setMessage(name.equals(menu.sector) ? Component.literal("› ").append(label) : label);
            }
        }
        // Outside the sectors tab the arrows stay active, because stepping is clamped elsewhere.
        // The exception is an editable display's graph, which enables them only when it has more
        // than one page.
        boolean pages = !controlsDisplay() || tab != GRAPH_TAB || graphPage().total() > 1;
        prev.active = visible ? first > 0 : pages;
        next.active = visible ? first < lastSectorPage() : pages;
    }

    private NetworkView.Node chosen(List<NetworkView.Node> list) {
        // Falls back to the first row when the selection is absent from the list, so a non-empty
        // list always has a node in the details panel.
        return list.stream().filter(n -> n.id().equals(selected)).findFirst().orElse(list.isEmpty() ? null : list.getFirst());
    }

    private void refreshEditor() {
        if (deviceName == null) {
            return;
        }
        // List tabs rename the chosen row. The graph tab renames only a node that was clicked, and
        // nothing while in route mode. Every other case, or not editing, has no target.
        NetworkView.Node node = !editing() ? null : tab < 2
                ? chosen(filtered())
                : tab == GRAPH_TAB && !routeMode
                ? menu.view.nodes().stream().filter(n -> n.id().equals(selected)).findFirst().orElse(null)
                : null;
        // Nodes that cannot be renamed hide the name controls.
        UUID id = node != null && node.canRename() ? node.id()
                : null;
        if (!Objects.equals(id, nameTarget)) {
            nameTarget = id;
            deviceName.setValue(id == null ? "" : node.name());
        }
        deviceName.visible = rename.visible = id != null;
        if (id == null) {
            deviceName.setFocused(false);
        }
        resetLayout.visible = editing() && tab == GRAPH_TAB;
        routeButton.visible = resetLayout.visible;
        routeButton.setMessage(routeMode ? Component.literal("› ").append(tr("route_mode")) : tr("route_mode"));
        resetLayout.setMessage(routeMode ? tr("route_auto") : tr("auto_layout"));
        resetLayout.setTooltip(Tooltip.create(tr(routeMode ? "route_auto_hint" : "reset_layout_hint")));
        // In route mode the button resets routes, so it needs a manual route on this page;
        // otherwise it needs a stored layout to reset.
        resetLayout.active = routeMode ? routeEditor.hasManualRoute(graphPage()) : !menu.view.layout().isEmpty();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        TerminalGui.panel(g, x, y, imageWidth, imageHeight, 0xFF285B66);
        if (menu.mode == SupervisionMenu.WORLD && menu.edit) {
            // Slot frames are drawn only when the editor lays out the pairing and inventory slots.
            for (Slot slot : menu.slots) {
                TerminalGui.slot(g, x + slot.x, y + slot.y);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Syncing here as well lets the frame drawn right after a sector change use the new
        // sector.
        syncSector();
        displayLine(g, header().getString(), MARGIN, 9, headerWidth(), 0xFFFFFF);
        if (menu.mode == SupervisionMenu.TERMINAL) {
            g.drawWordWrap(font, tr("terminal_hint"), MARGIN, 31, imageWidth - 28, 0xFFABBDCB);
            return;
        }
        int sectorWidth = sectorRight() - sectorLeft();
        String label = sectorLabel().getString();
        // When "sector: name" does not fit, the bare name is tried before it is cut with an
        // ellipsis. It is drawn right-aligned against sectorRight().
        if (font.width(label) > sectorWidth && !menu.sector.isEmpty()) {
            label = menu.sector;
        }
        String sectorText = fitText(label, sectorWidth);
        g.drawString(font, sectorText, sectorRight() - font.width(sectorText), 9, 0x7BD3DB, false);
        if (tab == DISPLAYS_TAB) {
            linkedDisplays.render(g);
        } else if (tab == SECTORS_TAB) {
            if (menu.mode == SupervisionMenu.DISPLAY && menu.sectors.isEmpty()) {
                g.drawWordWrap(font, tr("display_sector_setup"), MARGIN, 59, imageWidth - 28, 0x97A6AE);
            } else if (menu.sectors.isEmpty()) {
                g.drawString(font, tr("no_sector"), MARGIN, CONTENT_Y + 6, 0x97A6AE, false);
            } else if (editing()) {
                if (!compactContent()) {
                    displayLine(g, tr("new_sector_name").getString(), detailsX(), CONTENT_Y + 2, detailsWidth(), 0x97A6AE);
                }
                // The rename hint is drawn at a fixed height, so it is shown only when the content
                // area is at least 90 pixels tall.
                if (navigationY() - CONTENT_Y >= 90) {
                    g.drawWordWrap(font, tr("sector_rename_hint"), detailsX(), 116, detailsWidth(), 0x97A6AE);
                }
            } else {
                g.drawWordWrap(font, tr(menu.mode == SupervisionMenu.DISPLAY ? "display_sector_hint"
                        : menu.mode == SupervisionMenu.PORTABLE ? "sector_portable_hint" : "sector_facade_hint"),
                        detailsX(), CONTENT_Y + 3, detailsWidth(), 0x97A6AE);
            }
        } else if (tab == GRAPH_TAB) {
            renderGraph(g);
            if (editing() && mapHeight() >= 76) {
                g.drawWordWrap(font, tr(routeMode ? routeEditor.selected() ? "route_points_hint" : "route_select_hint" : "move_hint"),
                        imageWidth - MARGIN - 92, 81, 92, 0x97A6AE);
            }
        } else if (tab == 2) {
            // The event count is stored for step, and the scroll index is clamped each frame in
            // case events were removed.
            itemCount = menu.view.events().size();
            first = Math.min(first, Math.max(0, itemCount - rows()));
            for (int i = 0; i < rows() && first + i < itemCount; i++) {
                var e = menu.view.events().get(first + i);
                var n = e.node();
                int y = CONTENT_Y + i * LIST_ROW;
                displayLine(g, GraphInk.display(n), MARGIN, y, detailsX() - MARGIN - 8, 0xFFE4F2F9);
                displayLine(g, GraphInk.tr("state." + n.status()), detailsX(), y, detailsWidth(), GraphInk.color(n.status()));
            }
        } else {
            drawList(g);
        }
    }

    private void renderGraph(GuiGraphics g) {
        GraphLayout.Page page = graphPage();
        GraphRouteEditor.Preview route = routeMode ? routeEditor.preview() : null;
        // Painting the graph into a frame is costly, so it is redone only when the page object,
        // drag preview, sector or route preview changes. Moving a dragged node changes the Drag
        // record and so repaints.
        if (page != paintedPage || !Objects.equals(drag, paintedDrag) || !menu.sector.equals(paintedSector) || !Objects.equals(route, paintedRoute)) {
            paintedPage = page;
            paintedSector = menu.sector;
            paintedDrag = drag;
            paintedRoute = route;
            // The dragged node is drawn at its preview position only on the page the drag started
            // from; its stored point is replaced by one at the drag coordinates.
            if (drag != null && drag.page() == page.index()) {
                GraphLayout.Point point = drag.point();
                ArrayList<GraphLayout.Point> points = new ArrayList<>(page.points());
                points.removeIf(p -> p.node().id().equals(point.node().id()));
                points.add(new GraphLayout.Point(point.node(), drag.x(), drag.y(), point.remoteLinks()));
                page = page.withPoints(points);
            }
            if (routeMode) {
                page = routeEditor.displayed(page);
            }
            WorldGraphSurface surface = new WorldGraphSurface(page.canvas());
            List<GraphInk.Trace> traces = GraphInk.draw(surface, font, menu.sector, page,
                    menu.mode == SupervisionMenu.DISPLAY ? "display_no_sector" : "no_sector", route == null ? null : route.key());
            graphFrame = surface.finish();
            graphSignals = GraphSignalPainter.plan(page, traces);
            graphTimedNodes = GraphInk.timedNodes(page);
        }
        // Clips to the map area, then applies pan and scale so the frame is drawn in chart units.
        g.enableScissor(leftPos + MAP_X, topPos + MAP_Y, leftPos + MAP_X + mapWidth(), topPos + MAP_Y + mapHeight());
        g.pose().pushPose();
        g.pose().translate(MAP_X + panX, MAP_Y + panY, 0);
        float scale = (float) mapScale();
        g.pose().scale(scale, scale, 1);
        for (var rect : graphFrame.background()) {
            g.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), rect.color());
        }
        if (minecraft.level != null) {
            // Signals are animated with the game time plus the partial tick, so they move smoothly
            // between ticks.
            GraphSignalPainter.draw((x, y, w, h, color) -> g.fill(x, y, x + w, y + h, color),
                    graphSignals, minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false),
                    page.canvas());
        }
        drawGraphText(g, graphFrame.glyphs());
        if (minecraft.level != null) {
            // Countdown labels are rebuilt each frame from the whole-tick game time.
            drawGraphText(g, GraphInk.countdowns(font, graphTimedNodes, minecraft.level.getGameTime()));
        }
        if (routeMode) {
            routeEditor.drawHandles(g, graphPage());
        }
        g.pose().popPose();
        g.disableScissor();
    }

    private void drawGraphText(GuiGraphics g, List<WorldGraphSurface.Glyph> glyphs) {
        // Each glyph carries its own position and scale, applied around just that string.
        for (var glyph : glyphs) {
            g.pose().pushPose();
            g.pose().translate(glyph.x(), glyph.y(), 0);
            g.pose().scale(glyph.scale(), glyph.scale(), 1);
            g.drawString(font, glyph.text(), 0, 0, glyph.color(), false);
            g.pose().popPose();
        }
    }

    private void drawList(GuiGraphics g) {
        var list = filtered();
        itemCount = list.size();
        // The scroll index is clamped against the filtered size, which can shrink when the query
        // changes.
        first = Math.min(first, Math.max(0, itemCount - rows()));
        var chosen = chosen(list);
        int panelBottom = navigationY() - 4;
        int x = detailsX() + 9;
        int textWidth = detailsWidth() - 18;
        g.fill(detailsX(), CONTENT_Y, imageWidth - MARGIN, panelBottom, 0xFF1B2026);
        for (int i = 0; i < rows() && first + i < itemCount; i++) {
            var node = list.get(first + i);
            int y = LIST_Y + i * LIST_ROW;
            g.fill(MARGIN, y, MARGIN + listWidth(), y + LIST_ROW - 1, node == chosen ? 0xFF315869 : 0xFF273642);
            g.fill(MARGIN + 3, y + 4, MARGIN + 7, y + 10, GraphInk.color(node.status()));
            displayLine(g, GraphInk.display(node), MARGIN + 11, y + 3, listWidth() - 15, 0xFFE4F2F9);
        }
        if (chosen == null) {
            g.drawWordWrap(font, tr("no_nodes"), x, CONTENT_Y + 7, textWidth, 0xFFABBDCB);
            return;
        }
        displayLine(g, GraphInk.display(chosen), x, CONTENT_Y + 5, textWidth, 0xFFE4F2F9);
        displayLine(g, GraphInk.tr("state." + chosen.status()), x, CONTENT_Y + 19, textWidth,
                GraphInk.color(chosen.status()));
        String detail = chosen.kind().equals("door") ? Component.translatable(chosen.titleKey()).getString() : chosen.position();
        displayLine(g, detail, x, CONTENT_Y + 32, textWidth, 0xFFABBDCB);
        int linkY = CONTENT_Y + 58;
        // Up to six 12-pixel lines fit below the links heading; with no room for one, the links
        // section is skipped.
        int lines = Math.min(6, (panelBottom - linkY - 6) / 12);
        if (lines < 1) {
            return;
        }
        g.drawString(font, tr("links"), x, CONTENT_Y + 45, 0xFF84D6FF, false);
        // Neighbours are collected from edges in both directions, and the set removes duplicates.
        Set<UUID> connected = new LinkedHashSet<>();
        for (NetworkView.Edge edge : menu.view.edges()) {
            if (edge.source().equals(chosen.id())) {
                connected.add(edge.target());
            }
            if (edge.target().equals(chosen.id())) {
                connected.add(edge.source());
            }
        }
        // Linked nodes are listed in the view's node order, not edge order.
        var linked = menu.view.nodes().stream().filter(node -> connected.contains(node.id())).toList();
        // On overflow, the last line becomes a "+N" count. For example, 9 links with 6 lines show
        // 5 names and "+4".
        int shown = linked.size() > lines ? lines - 1 : linked.size();
        for (int i = 0; i < shown; i++) {
            displayLine(g, GraphInk.display(linked.get(i)), x, linkY + i * 12, textWidth, 0xFFE4F2F9);
        }
        if (linked.size() > lines) {
            displayLine(g, "+" + (linked.size() - shown), x, linkY + shown * 12, textWidth, 0xFFABBDCB);
        } else if (shown < lines) {
            // A spare line shows the status of this node's first matching entry in the event list.
            menu.view.events().stream().filter(event -> event.node().id().equals(chosen.id())).findFirst()
                    .ifPresent(event -> displayLine(g, GraphInk.tr("last_event", GraphInk.tr("state." + event.node().status())),
                            x, linkY + shown * 12, textWidth, 0xFFABBDCB));
        }
    }

    private String fitText(String text, int width) {
        // Returns nothing when even the ellipsis cannot fit; otherwise the text is cut so the text
        // plus ellipsis stays within the width.
        if (width < font.width("…")) {
            return "";
        }
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, width - font.width("…")) + "…";
    }

    private void displayLine(GuiGraphics g, String text, int x, int y, int width, int color) {
        g.drawString(font, fitText(text, width), x, y, color, false);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape leaves route mode instead of closing the screen.
        if (routeMode && key == GLFW.GLFW_KEY_ESCAPE) {
            routeMode = false;
            routeEditor.clear();
            refreshEditor();
            return true;
        }
        // The shared terminal key handler gets the key first; only if it declines does the default
        // screen handling run.
        return TerminalGui.handleInventoryKey(getFocused(), key, scan, modifiers) || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        syncSector();
        // The middle button always pans on the map. A left click that hits neither a node nor a
        // route element within 4 screen pixels also starts a pan. In route mode, a blank click
        // that never moves is handled on release instead.
        if (tab == GRAPH_TAB && insideMap(x, y)) {
            if (button == 2) {
                return beginPan(x, y, button);
            }
            GraphLayout.Page page = graphPage();
            boolean blank = button == 0 && at(page, x, y) == null
                    && !routeEditor.hitTest(page, chartX(x), chartY(y), 4 / mapScale());
            if (blank) {
                return beginPan(x, y, button);
            }
        }
        if (editing() && tab == GRAPH_TAB && routeMode && insideMap(x, y)) {
            GraphLayout.Page page = graphPage();
            // Route mode gets clicks that touch a node or route before node dragging is
            // considered. The editor is told whether a node was hit and whether shift is held.
            if (routeEditor.click(page, chartX(x), chartY(y), 4 / mapScale(), button, at(page, x, y) != null, hasShiftDown())) {
                refreshEditor();
                return true;
            }
        }
        // The right button pans when route mode did not use the click.
        if (tab == GRAPH_TAB && button == 1 && insideMap(x, y)) {
            return beginPan(x, y, button);
        }
        if (editing() && tab == GRAPH_TAB && button == 0) {
            GraphLayout.Page page = graphPage();
            GraphLayout.Point point = at(page, x, y);
            if (point != null) {
                // Clicking a node both selects it for renaming and starts a drag from its stored
                // position.
                selected = point.node().id();
                drag = new Drag(point, page.index(), x, y, point.x(), point.y());
                deviceName.setFocused(false);
                refreshEditor();
                return true;
            }
        }
        if (menu.mode != SupervisionMenu.TERMINAL && tab < 2 && button == 0
                && x >= leftPos + MARGIN && x < leftPos + MARGIN + listWidth()
                && y >= topPos + LIST_Y) {
            // The row is derived from the distance below the list top. The checks below ignore
            // clicks past the visible rows or the end of the list.
            int row = (int) (y - topPos - LIST_Y) / LIST_ROW;
            var list = filtered();
            if (row < rows() && first + row < list.size()) {
                selected = list.get(first + row).id();
                if (deviceName != null) {
                    deviceName.setFocused(false);
                }
                refreshEditor();
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    private GraphLayout.Point at(GraphLayout.Page page, double x, double y) {
        if (!insideMap(x, y)) {
            return null;
        }
        double px = chartX(x);
        double py = chartY(y);
        // The list is searched from the end, so when boxes overlap the point later in the list
        // wins. Each box spans 37 chart units either side of the point, 10 above and 12 below.
        return page.points().reversed().stream()
                .filter(point -> Math.abs(px - point.x()) <= 37
                        && py >= point.y() - 10 && py <= point.y() + 12)
                .findFirst().orElse(null);
    }

    private double chartX(double x) {
        // Inverse of the paint transform: removes the panel offset, map origin and pan, then
        // divides by the scale.
        return (x - leftPos - MAP_X - panX) / mapScale();
    }

    private double chartY(double y) {
        return (y - topPos - MAP_Y - panY) / mapScale();
    }

    private boolean beginPan(double x, double y, int button) {
        // An ongoing node or route drag keeps priority; the click is consumed without starting a
        // pan.
        if (drag != null || routeEditor.dragging()) {
            return true;
        }
        // Records the starting mouse position and pan, so each move is applied from the start
        // rather than summed.
        pan = new Pan(button, x, y, panX, panY);
        panMoved = false;
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        syncSector();
        if (pan != null && pan.button() == button) {
            double moveX = x - pan.mouseX();
            double moveY = y - pan.mouseY();
            // A left-button pan waits until the mouse has moved more than 3 pixels, so plain
            // clicks are not lost to tiny motions. Other buttons pan at once.
            if (panMoved || button != 0 || moveX * moveX + moveY * moveY > 9) {
                panMoved = true;
                panTo(pan.x() + moveX, pan.y() + moveY);
            }
            return true;
        }
        if (routeMode && routeEditor.dragging() && button == 0) {
            routeEditor.drag(graphPage(), chartX(x), chartY(y));
            return true;
        }
        if (drag != null && button == 0) {
            GraphLayout.Placement move = dragPlacement(x, y, drag.page());
            // Only the preview moves while dragging; the server is told on release.
            drag = new Drag(drag.point(), drag.page(), drag.mouseX(), drag.mouseY(), move.x(), move.y());
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    private GraphLayout.Placement dragPlacement(double x, double y, int page) {
        // Mouse movement is turned into chart units and rounded, then the new position is kept
        // within the canvas by Placement.within.
        int xMove = (int) Math.round((x - drag.mouseX()) / mapScale());
        int yMove = (int) Math.round((y - drag.mouseY()) / mapScale());
        return GraphLayout.Placement.within(menu.view.canvas(), page, drag.point().x() + xMove, drag.point().y() + yMove);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        syncSector();
        // Zooming is blocked during drags and pans so their stored start positions stay valid.
        if (tab == GRAPH_TAB && insideMap(x, y) && drag == null && pan == null && !routeEditor.dragging()) {
            double localX = x - leftPos - MAP_X;
            double localY = y - topPos - MAP_Y;
            double previous = mapScale();
            // Each wheel step multiplies zoom by 1.25. With fitScale 0.5 the zoom may reach 2.8,
            // giving a drawn scale of 1.4.
            zoom = Math.clamp(zoom * Math.pow(1.25, vertical), 1, 1.4 / fitScale());
            double ratio = mapScale() / previous;
            // Keeps the chart point under the cursor fixed. With localX 100, panX 20 and ratio
            // 1.25, panX becomes 100 - 80 * 1.25 = 0, and (100 - 0) / 1.25s equals the old 80 / s.
            panTo(localX - (localX - panX) * ratio, localY - (localY - panY) * ratio);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        syncSector();
        if (pan != null && pan.button() == button) {
            Pan gesture = pan;
            pan = null;
            GraphLayout.Canvas canvas = menu.view.canvas();
            double px = chartX(gesture.mouseX());
            double py = chartY(gesture.mouseY());
            // A left press on blank map that never moved counts as a route click at the press
            // position. It must fall on the canvas and below its top 16 chart units.
            if (button == 0 && !panMoved && editing() && routeMode && insideMap(x, y)
                    && px >= 0 && px < canvas.width() && py >= 16 && py < canvas.height()) {
                routeEditor.click(graphPage(), px, py, 4 / mapScale(), button, false, hasShiftDown());
                refreshEditor();
            }
            return true;
        }
        if (routeMode && routeEditor.dragging() && button == 0) {
            routeEditor.release();
            return true;
        }
        if (drag != null && button == 0) {
            // Motion of 2 pixels or less counts as a click, and the node stays where it was.
            boolean moved = Math.abs(x - drag.mouseX()) + Math.abs(y - drag.mouseY()) > 2;
            int page = drag.page();
            if (moved) {
                // Dropping on the arrow buttons moves the node to the neighbouring page at its old
                // coordinates; the previous page exists only above page 0. Dropping on the map
                // keeps the new coordinates. Dropping anywhere else cancels the move.
                boolean previous = prev.isMouseOver(x, y) && page > 0;
                boolean following = next.isMouseOver(x, y);
                boolean inside = insideMap(x, y);
                if (inside || previous || following) {
                    if (previous) {
                        page--;
                    }
                    if (following) {
                        page++;
                    }
                    GraphLayout.Placement position = inside
                            ? dragPlacement(x, y, page)
                            : GraphLayout.Placement.within(menu.view.canvas(), page, drag.point().x(), drag.point().y());
                    sendEdit(SupervisionMenu.POSITION, drag.point().node().id(), "", position);
                    // The view follows the node to the page it was sent to.
                    graphPage = page;
                }
            }
            drag = null;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float partial) {
        super.render(g, x, y, partial);
        renderTooltip(g, x, y);
        // When the sector label was shortened, hovering over it shows the full text.
        if (menu.mode != SupervisionMenu.TERMINAL && y >= topPos + 3 && y < topPos + 23 && x >= leftPos + sectorLeft() && x < leftPos + sectorRight()
                && font.width(sectorLabel()) > sectorRight() - sectorLeft()) {
            g.renderTooltip(font, sectorLabel(), x, y);
        }
        if (hasEditor() && !menu.getSlot(0).hasItem()
                && x >= leftPos + menu.getSlot(0).x && x < leftPos + menu.getSlot(0).x + 16
                && y >= topPos + menu.getSlot(0).y && y < topPos + menu.getSlot(0).y + 16) {
            // Hovering the empty pairing slot explains what it accepts, with different text when
            // the carried item passes FrequencyEncoding.accepts(0, ...).
            g.renderTooltip(font, Component.translatable(FrequencyEncoding.accepts(0, menu.getCarried())
                    ? "gui.industrial_facilities.frequency.blank_destination"
                    : "item.industrial_facilities.portable_console"), x, y);
        }
        // Node names may be cut on the graph, so hovering shows the full name, except while a drag
        // is in progress.
        if (menu.mode != SupervisionMenu.TERMINAL && tab == GRAPH_TAB && drag == null) {
            GraphLayout.Point point = at(graphPage(), x, y);
            if (point != null) {
                g.renderTooltip(font, Component.literal(GraphInk.display(point.node())), x, y);
            }
        }
    }

    /**
     * A pan gesture: the button that started it, the mouse position at the start, and the pan
     * offsets at that moment.
     */
    private record Pan(int button, double mouseX, double mouseY, double x, double y) {
    }

    /**
     * A node drag: the point as it was when grabbed, its page, the mouse start, and the current
     * preview position in chart units.
     */
    private record Drag(GraphLayout.Point point, int page, double mouseX, double mouseY, int x, int y) {
    }
}
