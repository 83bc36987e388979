/*
 * Lays out the nodes of a network view on one or more fixed-size pages and persists hand-placed
 * positions. pages splits the nodes into page groups by filling each page breadth-first along
 * links, while every row band stays within its capacity. arranged then puts hand-placed nodes at
 * their saved spots and spreads the rest across their band's rows, falling back to the first free
 * grid slot when a spot is taken. page recomputes that arrangement and keeps only the links whose
 * two ends share the chosen page, counting the rest per node. write and read store and load the
 * saved placements as NBT.
 */
package fr.calvotia.industrialfacilities.supervision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/// Arranges the nodes of one supervision network across graph pages.
public final class GraphLayout {
    /// Base page size and the margins that node positions are kept within.
    public static final int
            WIDTH = 256,
            HEIGHT = 136,
            MIN_X = 38,
            MAX_X = WIDTH - 38,
            MIN_Y = 28,
            MAX_Y = HEIGHT - 13;
    /**
     * Bounds for a canvas's column and row counts; sizes outside them are clamped.
     */
    public static final int MIN_SIZE = 3, MAX_SIZE = 7;
    /**
     * Each column beyond the third adds EXTRA_WIDTH and each row EXTRA_HEIGHT; LAYERS matches the
     * four bands returned by layer.
     */
    private static final int
            EXTRA_WIDTH = 96,
            EXTRA_HEIGHT = 76,
            COLUMN_SPACING = 85,
            ROW_SPACING = 28,
            LAYERS = 4;

    /// Canvas size in grid units; `fullHeight` adds one extra row of height.
    public record Canvas(int columns, int rows, boolean fullHeight) {
        public static final Canvas DEFAULT = new Canvas(3, 3);

        public Canvas(int columns, int rows) {
            this(columns, rows, false);
        }

        /**
         * Clamps both counts, so Canvas(1, 9) becomes 3 columns by 7 rows.
         */
        public Canvas {
            columns = Math.clamp(columns, MIN_SIZE, MAX_SIZE);
            rows = Math.clamp(rows, MIN_SIZE, MAX_SIZE);
        }

        /**
         * 3 columns give 256, and 7 give 256 + 4 * 96 = 640.
         */
        public int width() {
            return WIDTH + (columns - MIN_SIZE) * EXTRA_WIDTH;
        }

        /**
         * 3 rows give 136, or 212 with fullHeight; 7 rows give 440.
         */
        public int height() {
            return HEIGHT + (rows - MIN_SIZE + (fullHeight ? 1 : 0)) * EXTRA_HEIGHT;
        }

        /**
         * Automatic columns across: 256 / 85 = 3 on the default canvas, 640 / 85 = 7 on the
         * widest.
         */
        int slotsAcross() {
            return width() / COLUMN_SPACING;
        }

        /**
         * Automatic rows after a 20-unit allowance: (136 - 20) / 28 = 4 by default, (440 - 20) /
         * 28 = 15 at 7 rows.
         */
        int slotsDown() {
            return (height() - 20) / ROW_SPACING;
        }

        /**
         * Splits slotsDown among the four bands with integer division: with 15 rows the bands
         * start at rows 0, 3, 7 and 11, and firstRow(4) = 15 closes the last one. Since slotsDown
         * is at least 4, every band gets at least one row.
         */
        int firstRow(int layer) {
            return layer * slotsDown() / LAYERS;
        }

        /**
         * FullHeight is only written when set; read takes its absence as false.
         */
        void write(CompoundTag tag) {
            tag.putInt("Columns", columns);
            tag.putInt("Rows", rows);
            if (fullHeight) tag.putBoolean("FullHeight", true);
        }

        /**
         * Missing keys read as 0, which the constructor clamps to 3.
         */
        static Canvas read(CompoundTag tag) {
            return new Canvas(tag.getInt("Columns"), tag.getInt("Rows"), tag.getBoolean("FullHeight"));
        }
    }

    /// A node position on a given page, clamped to the canvas margins.
    public record Placement(int page, int x, int y) {
        public static Placement within(int page, int x, int y) {
            return within(Canvas.DEFAULT, page, x, y);
        }

        /**
         * Keeps x between 38 and width minus 38, and y between 28 and height minus 13; on the
         * default canvas that is 38..218 and 28..123.
         */
        public static Placement within(Canvas canvas, int page, int x, int y) {
            return new Placement(page, Math.clamp(x, MIN_X, canvas.width() - MIN_X),
                    Math.clamp(y, MIN_Y, canvas.height() - 13));
        }

        /**
         * Scales the offset from the top-left margin by the ratio of the usable spans, then
         * clamps. Example: going from the default width to 4 columns (352), x = 128 becomes 38 +
         * round(90 * 276 / 180) = 176.
         */
        Placement resized(Canvas before, Canvas after) {
            int afterX = MIN_X + (int) Math.round((x - MIN_X) * (after.width() - MIN_X * 2.0)
                    / (before.width() - MIN_X * 2.0));
            int afterY = MIN_Y + (int) Math.round((y - MIN_Y) * (after.height() - (MIN_Y + 13.0))
                    / (before.height() - (MIN_Y + 13.0)));
            return within(after, page, afterX, afterY);
        }
    }

    /// A node plus the number of off-page links it represents.
    public record Point(NetworkView.Node node, int x, int y, int remoteLinks) {}

    /// One page of the arranged graph with its local links, routes, sockets, joins and signals.
    public record Page(List<Point> points, List<NetworkView.Edge> edges, List<NetworkView.Wire> wires,
                       int index, int total, Canvas canvas, Map<GraphRoutes.Key, List<GraphRoutes.Bend>> routes,
                       Map<GraphRoutes.SocketKey, GraphRoutes.Socket> sockets, Map<GraphRoutes.Key, GraphRoutes.Key> joins,
                       List<NetworkView.Signal> signals) {
        /**
         * The shorter constructors fill the missing routes, sockets and joins with empty maps, and
         * signals with an empty list.
         */
        public Page(List<Point> points, List<NetworkView.Edge> edges, List<NetworkView.Wire> wires,
                    int index, int total, Canvas canvas, Map<GraphRoutes.Key, List<GraphRoutes.Bend>> routes,
                    Map<GraphRoutes.SocketKey, GraphRoutes.Socket> sockets, Map<GraphRoutes.Key, GraphRoutes.Key> joins) {
            this(points, edges, wires, index, total, canvas, routes, sockets, joins, List.of());
        }

        public Page(List<Point> points, List<NetworkView.Edge> edges, List<NetworkView.Wire> wires,
                    int index, int total, Canvas canvas) {
            this(points, edges, wires, index, total, canvas, Map.of(), Map.of(), Map.of());
        }

        public Page(List<Point> points, List<NetworkView.Edge> edges, int index, int total, Canvas canvas) {
            this(points, edges, List.of(), index, total, canvas);
        }

        public Page(List<Point> points, List<NetworkView.Edge> edges, int index, int total) {
            this(points, edges, index, total, Canvas.DEFAULT);
        }

        public Page withPoints(List<Point> value) {
            return new Page(value, edges, wires, index, total, canvas, routes, sockets, joins, signals);
        }

        /**
         * An empty bend list removes the route; the stored map is an immutable copy.
         */
        public Page withRoute(GraphRoutes.Key key, List<GraphRoutes.Bend> bends) {
            var changed = new HashMap<>(routes);
            if (bends.isEmpty()) changed.remove(key);
            else changed.put(key, bends);
            return new Page(points, edges, wires, index, total, canvas, Map.copyOf(changed), sockets, joins, signals);
        }

        /**
         * A null socket removes the entry for that key.
         */
        public Page withSocket(GraphRoutes.SocketKey key, GraphRoutes.Socket value) {
            var changed = new HashMap<>(sockets);
            if (value == null) changed.remove(key);
            else changed.put(key, value);
            return new Page(points, edges, wires, index, total, canvas, routes, Map.copyOf(changed),
                    joins, signals);
        }

        public Page withoutJoin(GraphRoutes.Key key) {
            var changed = new HashMap<>(joins);
            changed.remove(key);
            return new Page(points, edges, wires, index, total, canvas, routes, sockets, Map.copyOf(changed),
                    signals);
        }

        /**
         * A key counts as on this page when any local wire or edge maps to it.
         */
        public boolean contains(GraphRoutes.Key key) {
            return wires.stream().map(GraphRoutes::key).anyMatch(key::equals)
                    || edges.stream().map(GraphRoutes::key).anyMatch(key::equals);
        }

        /**
         * True only if the socket's node is on this page. A negative slot is checked against page
         * edges touching the node; otherwise a port with the same slot and channel must exist.
         */
        public boolean contains(GraphRoutes.SocketKey key) {
            return points.stream().map(Point::node).filter(node -> node.id().equals(key.node()))
                    .anyMatch(node -> key.slot() < 0
                    ? edges.stream().anyMatch(edge -> edge.source().equals(key.node())
                    || edge.target().equals(key.node()))
                    : node.ports().stream().anyMatch(port -> port.slot() == key.slot()
                    && port.channel() == key.channel()));
        }
    }

    /// Row band of a node: doors, terminals, automation, then everything else.
    private static int layer(NetworkView.Node node) {
        return switch (node.kind()) {
            case "door" -> 0;
            case "terminal" -> 1;
            case "automation" -> 2;
            default -> 3;
        };
    }

    /**
     * Each page holds at most layerCapacity nodes per band, for example 3 per band on the default
     * canvas. Frequency edges are ignored for grouping, while wires and other edges both count as
     * links. Returns one empty page when there are no nodes.
     */
    private static List<List<NetworkView.Node>> pages(NetworkView view) {
        var canvas = view.canvas();
        var layerCapacity = new int[LAYERS];
        for (int i = 0; i < layerCapacity.length; i++) {
            layerCapacity[i] = (canvas.firstRow(i + 1) - canvas.firstRow(i)) * canvas.slotsAcross();
        }
        var left = new LinkedHashMap<UUID, NetworkView.Node>();
        view.nodes().forEach(node -> left.put(node.id(), node));
        var neighbors = new HashMap<UUID, List<UUID>>();
        for (var edge : view.edges()) {
            if (edge.frequency()) continue;
            neighbors.computeIfAbsent(edge.source(), k -> new ArrayList<>()).add(edge.target());
            neighbors.computeIfAbsent(edge.target(), k -> new ArrayList<>()).add(edge.source());
        }
        for (var wire : view.wires()) {
            neighbors.computeIfAbsent(wire.source(), k -> new ArrayList<>()).add(wire.target());
            neighbors.computeIfAbsent(wire.target(), k -> new ArrayList<>()).add(wire.source());
        }
        var result = new ArrayList<List<NetworkView.Node>>();
        while (!left.isEmpty()) {
            var sheet = new ArrayList<NetworkView.Node>();
            // Insertion-ordered set: a node queued twice is visited once, in first-queued order.
            var queue = new LinkedHashSet<UUID>();
            var counts = new int[LAYERS];

            // Fill the sheet breadth-first from connected nodes until no layer has room left.
            while (true) {
                if (queue.isEmpty()) {
                    // When the current linked group runs out, a new one is seeded with the first
                    // remaining node whose band still has room, and if none has room the page is
                    // full. Every band holds at least 3 nodes, so each page takes at least one
                    // node and the outer loop ends.
                    var next = left.values().stream()
                            .filter(node -> counts[layer(node)] < layerCapacity[layer(node)])
                            .findFirst();
                    if (next.isEmpty()) break;
                    queue.add(next.get().id());
                }
                var id = queue.removeFirst();
                var node = left.get(id);
                // A node already placed, or one whose band is full, is dropped from the queue but
                // stays in left for a later page.
                if (node == null || counts[layer(node)] >= layerCapacity[layer(node)]) continue;
                left.remove(id);
                counts[layer(node)]++;
                sheet.add(node);
                for (var neighbor : neighbors.getOrDefault(id, List.of())) {
                    if (left.containsKey(neighbor)) queue.add(neighbor);
                }
            }
            result.add(sheet);
        }
        return result.isEmpty() ? List.of(List.of()) : result;
    }

    /**
     * Returns one point list per page. Hand-placed nodes are added first so automatic ones can
     * avoid them, and their saved page may lie beyond the automatic pages.
     */
    private static List<List<Point>> arranged(NetworkView view) {
        var canvas = view.canvas();
        int columns = canvas.slotsAcross();
        var automatic = pages(view);
        var result = new ArrayList<List<Point>>();
        for (int i = 0; i < automatic.size(); i++) result.add(new ArrayList<>());
        for (var node : view.nodes()) {
            var place = view.layout().get(node.id());
            if (place == null) continue;
            sheet(result, place.page()).add(new Point(node, place.x(), place.y(), 0));
        }

        for (int page = 0; page < automatic.size(); page++) {
            var entries = automatic.get(page);
            for (int row = 0; row < LAYERS; row++) {
                int rowIndex = row;
                var line = entries.stream().filter(node -> layer(node) == rowIndex).toList();
                for (int i = 0; i < line.size(); i++) {
                    var node = line.get(i);
                    // Index i still counts hand-placed nodes, so the spot they would have taken
                    // stays unused.
                    if (view.layout().containsKey(node.id())) continue;
                    // laneWidth is the number of nodes sharing this row: full rows hold columns,
                    // the last may hold fewer, and its nodes are centered across the width.
                    // Example on the default canvas: two nodes in a band give x = 64 and 192, and
                    // three give 42, 128 and 213.
                    int laneWidth = Math.min(columns, line.size() - i / columns * columns);
                    int nodeX = (2 * (i % columns) + 1) * canvas.width() / (2 * laneWidth);
                    // Rows stack from the band's first row, so on the default canvas band 0 sits
                    // at y 29 and band 1 at y 57.
                    int nodeY = MIN_Y + 1 + (canvas.firstRow(row) + i / columns) * ROW_SPACING;
                    addAutomatic(result, node, page, nodeX, nodeY, canvas);
                }
            }
        }
        while (result.size() > 1 && result.getLast().isEmpty()) result.removeLast();
        return result;
    }

    /**
     * Grows the list with empty pages until index page exists.
     */
    private static List<Point> sheet(List<List<Point>> sheets, int page) {
        while (sheets.size() <= page) sheets.add(new ArrayList<>());
        return sheets.get(page);
    }

    /**
     * Uses the computed spot if it is free; otherwise takes the first free grid slot, row by row,
     * starting on the same page. The page loop ends because it eventually reaches a page that
     * sheet creates empty.
     */
    private static void addAutomatic(List<List<Point>> sheets, NetworkView.Node node, int pageIndex,
            int x, int y, Canvas canvas) {
        var preferred = sheet(sheets, pageIndex);
        if (vacant(preferred, x, y)) {
            preferred.add(new Point(node, x, y, 0));
            return;
        }
        for (int page = pageIndex; ; page++) {
            var target = sheet(sheets, page);
            for (int row = 0; row < canvas.slotsDown(); row++) {
                for (int column = 0; column < canvas.slotsAcross(); column++) {
                    int nodeX = 42 + column * COLUMN_SPACING;
                    int nodeY = MIN_Y + 1 + row * ROW_SPACING;
                    if (!vacant(target, nodeX, nodeY)) continue;
                    target.add(new Point(node, nodeX, nodeY, 0));
                    return;
                }
            }
        }
    }

    /**
     * A spot is taken when another point lies within 77 units horizontally and 24 vertically of
     * it.
     */
    private static boolean vacant(List<Point> points, int x, int y) {
        return points.stream().noneMatch(point -> Math.abs(x - point.x()) < COLUMN_SPACING - 8
                && Math.abs(y - point.y()) < ROW_SPACING - 4);
    }

    /**
     * Runs the full arrangement on each call.
     */
    public static int pageCount(NetworkView view) {
        return arranged(view).size();
    }

    /**
     * floorMod wraps the index, so -1 selects the last page. Edges and wires with both ends here
     * are kept, and one with a single end here adds 1 to that node's remoteLinks. Frequency edges
     * are left out entirely, while routes, sockets, joins and signals are passed on for the whole
     * view.
     */
    public static Page page(NetworkView view, int page) {
        var sheets = arranged(view);
        int index = Math.floorMod(page, sheets.size());
        var sheet = sheets.get(index);
        var ids = new HashSet<UUID>();
        sheet.forEach(point -> ids.add(point.node().id()));
        var localEdges = new ArrayList<NetworkView.Edge>();
        var localWires = new ArrayList<NetworkView.Wire>();
        var remotes = new HashMap<UUID, Integer>();
        for (var edge : view.edges()) {
            if (edge.frequency()) continue;
            boolean source = ids.contains(edge.source());
            boolean target = ids.contains(edge.target());
            if (source && target) localEdges.add(edge);
            else if (source || target) remotes.merge(source ? edge.source() : edge.target(), 1, Integer::sum);
        }
        for (var wire : view.wires()) {
            boolean source = ids.contains(wire.source());
            boolean target = ids.contains(wire.target());
            if (source && target) localWires.add(wire);
            else if (source || target) remotes.merge(source ? wire.source() : wire.target(), 1, Integer::sum);
        }
        var points = sheet.stream()
                .map(point -> new Point(point.node(), point.x(), point.y(),
                        remotes.getOrDefault(point.node().id(), 0)))
                .toList();
        return new Page(points, List.copyOf(localEdges), List.copyOf(localWires), index, sheets.size(),
                view.canvas(), view.routes(), view.sockets(), view.joins(), view.signals());
    }

    static ListTag write(Map<UUID, Placement> layout) {
        var tag = new ListTag();
        layout.forEach((id, place) -> {
            var row = new CompoundTag();
            row.putUUID("Id", id);
            row.putInt("Page", place.page());
            row.putInt("X", place.x());
            row.putInt("Y", place.y());
            tag.add(row);
        });
        return tag;
    }

    /**
     * Skips entries without an Id, or with a page below 0 or above 4096. Positions are clamped to
     * the given canvas, a repeated Id keeps the last entry, and the returned map is immutable.
     */
    static Map<UUID, Placement> read(ListTag tag, Canvas canvas) {
        var layout = new HashMap<UUID, Placement>();
        for (var value : tag) {
            var row = (CompoundTag) value;
            if (!row.hasUUID("Id") || row.getInt("Page") < 0 || row.getInt("Page") > 4096) continue;
            layout.put(row.getUUID("Id"), Placement.within(canvas, row.getInt("Page"), row.getInt("X"),
                    row.getInt("Y")));
        }
        return Map.copyOf(layout);
    }

    private GraphLayout() {
    }
}
