/*
 * Renders one supervision graph page onto an abstract Surface and computes the screen paths of its
 * connections. draw paints in layers: background and grid, then the header, the traces from
 * traces(), junction markers, node boxes, and last the dock stubs with their arrowheads, so later
 * layers cover earlier ones. traces() gives each edge or wire a color and routes them in a fixed
 * order. Every finished path is fed back as an obstacle for the next route, and child routes are
 * handed to GraphJunctions. countdowns builds the status lines of timed nodes separately, at the
 * same spot where draw leaves them blank.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.client.CountdownText;
import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;
import fr.calvotia.industrialfacilities.supervision.NetworkView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

final class GraphInk {
    static final int INK = 0xFFE4F2F9;
    static final int MUTED = 0xFFABBDCB;
    static final int CYAN = 0xFF84D6FF;
    /**
     * Indexed through channelColor modulo its length, so a channel gets the same color on every
     * page.
     */
    private static final int[] CHANNEL_COLORS = {CYAN, 0xFFC49AFF, 0xFF76E6A9, 0xFFEAC875, 0xFFFFA49C, 0xFF7CDDD4, 0xFFAFB9FF, 0xFFFFACD6};

    /**
     * All supervision strings share one prefix; "sector_title" resolves to
     * gui.industrial_facilities.supervision.sector_title.
     */
    static String tr(String key, Object... arguments) {
        return Component.translatable("gui.industrial_facilities.supervision." + key, arguments).getString();
    }

    /**
     * Falls back from the custom name to a door label with its full position, then to the node's
     * translated title.
     */
    static String display(NetworkView.Node node) {
        if (!node.name().isBlank()) return node.name();
        if (node.kind().equals("door")) return tr("kind.door") + " " + node.position();
        return Component.translatable(node.titleKey()).getString();
    }

    /**
     * Maps a status string to an ARGB color; any status not listed gets the neutral grey.
     */
    static int color(String state) {
        return switch (state) {
            case "open", "online", "running" -> 0xFF76E6A9;
            case "active" -> 0xFFFFD166;
            case "closed", "denied", "alert" -> 0xFFFF7874;
            case "moving", "tracking", "partial" -> 0xFFF4CC6B;
            case "lockdown", "obstructed" -> 0xFFFFA65C;
            default -> 0xFFA5B4C1;
        };
    }

    /**
     * Doors use their status color, so their border follows color(status); the other kinds get a
     * fixed color per group, and unlisted kinds get cyan.
     */
    static int kindColor(NetworkView.Node node) {
        return switch (node.kind()) {
            case "door" -> color(node.status());
            case "automation", "camera" -> 0xFFC49AFF;
            case "emitter", "alarm" -> 0xFFEAC875;
            default -> CYAN;
        };
    }

    /**
     * Uses "no_sector" as the empty-sector message and highlights no trace.
     */
    static List<Trace> draw(Surface out, Font font, String sector, GraphLayout.Page page) {
        return draw(out, font, sector, page, "no_sector");
    }

    static List<Trace> draw(Surface out, Font font, String sector, GraphLayout.Page page, String emptySectorKey) {
        return draw(out, font, sector, page, emptySectorKey, null);
    }

    /**
     * Returns the traces it drew, or an empty list when the page has no nodes; when selected is
     * non-null, that trace is drawn in INK instead of its own color.
     */
    static List<Trace> draw(Surface out, Font font, String sector, GraphLayout.Page page, String emptySectorKey,
                            GraphRoutes.Key selected) {
        int width = page.canvas().width();
        int height = page.canvas().height();
        out.rect(0, 0, width, height, 0xFF0D1724);
        // Vertical grid lines start below the header at GRID_Y and stop before the last column;
        // both sets of lines step by GRID.
        for (int x = GraphRoutes.GRID_X; x < width - 1; x += GraphRoutes.GRID) out.rect(x, GraphRoutes.GRID_Y, 1, height - GraphRoutes.GRID_Y, 0xFF142237);
        for (int y = GraphRoutes.GRID_Y; y < height; y += GraphRoutes.GRID) out.rect(0, y, width, 1, 0xFF142237);
        // The title is cut to 190 px, and an empty sector shows a dash.
        String title = font.plainSubstrByWidth(tr("sector_title", sector.isEmpty() ? "—" : sector), 190);
        out.text(title, 6, 4, CYAN);
        // Integer addition runs before concatenation, so index 0 of 3 pages reads "1/3".
        String indicator = page.index() + 1 + "/" + page.total();
        out.text(indicator, width - font.width(indicator) - 6, 4, MUTED);
        if (page.points().isEmpty()) {
            // With no sector the caller's key gives the message; otherwise the sector simply has
            // no nodes.
            String empty = tr(sector.isEmpty() ? emptySectorKey : "no_nodes");
            out.text(empty, (width - font.width(empty)) / 2, height / 2 - 7, MUTED);
            return List.of();
        }
        // Docks are computed once and passed to traces(), so the drawn stubs and the route
        // endpoints come from the same map.
        Map<GraphRoutes.SocketKey, GraphRouting.Dock> docks = GraphRouting.docks(page);
        List<Trace> traces = traces(page, docks);
        for (Trace trace : traces) {
            drawPath(out, trace.corners(), trace.key().equals(selected) ? INK : trace.color());
        }
        // Junction squares go in a second pass so no later trace line covers them.
        for (Trace trace : traces) {
            Corner junction = trace.junction();
            if (junction != null) out.rect(junction.x() - 2, junction.y() - 2, 5, 5, trace.color());
        }
        for (GraphLayout.Point point : page.points()) {
            // Boxes are 75x22, spanning x-37..x+37 and y-10..y+11 around the point; the outer rect
            // shows as a 1 px colored border.
            int left = point.x() - 37;
            int top = point.y() - 10;
            NetworkView.Node node = point.node();
            out.rect(left, top, 75, 22, kindColor(node));
            out.rect(left + 1, top + 1, 73, 20, 0xFF152339);
            String label = shortLabel(node);
            // Labels shrink to fit 69 px but never below 0.58. For example, a 138 px label gets
            // scale 0.58 and is still 80 px wide, so it is cut to 108 unscaled px (63/0.58) and an
            // ellipsis is added.
            float scale = Math.clamp(69f / Math.max(1, font.width(label)), 0.58f, 1f);
            if (font.width(label) * scale > 69f) {
                label = font.plainSubstrByWidth(label, (int) (63f / scale)) + "…";
            }
            // Shrunk text moves down by round((1-scale)*3) px, which is at most 1 px at the
            // minimum scale.
            out.scaledText(label, left + 3, top + 3 + Math.round((1f - scale) * 3f), INK, scale);
            // Appends the remote link count, e.g. " +2", only when it is positive.
            String links = point.remoteLinks() > 0 ? " +" + point.remoteLinks() : "";
            // Timed nodes leave this line empty; countdowns() fills that spot with the remaining
            // time.
            if (node.holdUntil() <= 0) out.text(font.plainSubstrByWidth(tr("state." + node.status()) + links,
                    69), left + 3, top + 12, color(node.status()));
        }
        docks.forEach((socket, dock) -> {
            Corner edge = dock.edge();
            Corner exit = dock.exit();
            // Docks with a negative slot take the node's kind color, as edge traces do; the others
            // take their channel color, as wires do.
            int color = socket.slot() < 0 ? kindColor(dock.point().node()) : channelColor(socket.channel());
            line(out, edge.x(), edge.y(), exit.x(), exit.y(), color);
            // The 5x5 marker is clamped inside the canvas and below the 17 px header band.
            out.rect(Math.clamp(edge.x() - 2, 0, width - 5), Math.clamp(edge.y() - 2, 17, height - 5),
                    5, 5, color);
            if (socket.slot() >= 0) {
                // The port's mode picks the arrowhead; a slot with no matching port counts as mode
                // 0 and gets none.
                int mode = dock.point().node().ports().stream().filter(port -> port.slot() == socket.slot())
                        .mapToInt(NetworkView.Port::mode).findFirst().orElse(0);
                if (mode != 0) {
                    // Unit step from the node edge toward the exit.
                    int directionX = Integer.signum(exit.x() - edge.x());
                    int directionY = Integer.signum(exit.y() - edge.y());
                    // Mode 1 puts the apex 7 px out, with arms trailing back toward the node; any
                    // other nonzero mode puts the apex on the edge, with arms opening outward. For
                    // example, with edge (10,20) and exit (20,20), mode 1 draws apex (17,20) with
                    // arm ends (15,18)/(15,22); other modes draw apex (10,20) with arm ends
                    // (12,18)/(12,22).
                    int approach = mode == 1 ? 1 : -1;
                    int tipX = edge.x() + directionX * (mode == 1 ? 7 : 0);
                    int tipY = edge.y() + directionY * (mode == 1 ? 7 : 0);
                    for (int i = 0; i < 3; i++) {
                        int leftX = tipX - approach * directionX * i + directionY * i;
                        int leftY = tipY - approach * directionY * i - directionX * i;
                        int rightX = tipX - approach * directionX * i - directionY * i;
                        int rightY = tipY - approach * directionY * i + directionX * i;
                        // Each arrow pixel is dropped on its own if it falls outside the canvas or
                        // into the header.
                        if (leftX >= 0 && leftX < width && leftY >= 17 && leftY < height) {
                            out.rect(leftX, leftY, 1, 1, color);
                        }
                        if (rightX >= 0 && rightX < width && rightY >= 17 && rightY < height) {
                            out.rect(rightX, rightY, 1, 1, color);
                        }
                    }
                }
            }
        });
        return traces;
    }

    /**
     * Nodes with a positive holdUntil, whose status line draw skips.
     */
    static List<GraphLayout.Point> timedNodes(GraphLayout.Page page) {
        return page.points().stream().filter(point -> point.node().holdUntil() > 0).toList();
    }

    /**
     * Builds status glyphs for timed nodes at the given time; left and top match the status line
     * position in draw (box left + 3, box top + 12).
     */
    static List<WorldGraphSurface.Glyph> countdowns(Font font, List<GraphLayout.Point> points, long time) {
        ArrayList<WorldGraphSurface.Glyph> glyphs = new ArrayList<>();
        for (GraphLayout.Point point : points) {
            NetworkView.Node node = point.node();
            int left = point.x() - 34;
            int top = point.y() + 2;
            String state = tr("state." + node.status()) + (point.remoteLinks() > 0 ? " +" + point.remoteLinks() : "");
            String remaining = CountdownText.remaining(node.holdUntil(), time);
            int timeWidth = font.width(remaining);
            // The countdown is right-aligned at left+69, and the state text gets the remaining
            // width minus a 4 px gap, or the full 69 px when there is no countdown text.
            int stateWidth = remaining.isEmpty() ? 69 : 65 - timeWidth;
            float stateScale = Math.clamp(stateWidth / (float) Math.max(1, font.width(state)), 0.58f, 1f);
            // The cut width is in unscaled pixels, so dividing by the scale makes the cut text
            // fill stateWidth once it is drawn at stateScale.
            String displayed = font.plainSubstrByWidth(state, (int) (stateWidth / stateScale));
            glyphs.add(new WorldGraphSurface.Glyph(displayed, left,
                    top + Math.round((1f - stateScale) * 3f), color(node.status()), stateScale));
            if (!remaining.isEmpty()) {
                glyphs.add(new WorldGraphSurface.Glyph(remaining, left + 69 - timeWidth, top, CYAN, 1f));
            }
        }
        return glyphs;
    }

    private static int channelColor(int channel) {
        // floorMod keeps negative channels in range: with eight colors, channel -1 maps to the
        // last entry.
        return CHANNEL_COLORS[Math.floorMod(channel, CHANNEL_COLORS.length)];
    }

    /**
     * Draws each consecutive corner pair; a path with fewer than two corners draws nothing.
     */
    private static void drawPath(Surface out, Corner[] corners, int color) {
        for (int i = 1; i < corners.length; i++) {
            line(out, corners[i - 1].x(), corners[i - 1].y(), corners[i].x(), corners[i].y(), color);
        }
    }

    private static String shortLabel(NetworkView.Node node) {
        if (!node.name().isBlank()) return node.name();
        if (node.kind().equals("door")) {
            // A position that splits into exactly three parts is shortened to its first and third,
            // so "12, 64, -3" becomes the door label plus 12/-3; anything else falls back to
            // display().
            String[] coordinates = node.position().split(", ");
            if (coordinates.length == 3) return GraphInk.tr("kind.door") + " " + coordinates[0] + "/" + coordinates[2];
        }
        return display(node);
    }

    /**
     * Drawing target for draw; colors are ARGB ints.
     */
    interface Surface {
        void rect(int x, int y, int width, int height, int color);

        void text(String text, int x, int y, int color);

        void scaledText(String text, int x, int y, int color, float scale);
    }

    /**
     * Pixel coordinate on the page canvas.
     */
    record Corner(int x, int y) {}

    /** Screen path of a route; the junction marks where it branches off its parent trace, if any. */
    record Trace(GraphRoutes.Key key, Corner[] corners, int color, Corner junction) {
        /**
         * Trace with no junction.
         */
        Trace(GraphRoutes.Key key, Corner[] corners, int color) {
            this(key, corners, color, null);
        }
    }

    /**
     * Convenience overload that computes the docks itself.
     */
    static List<Trace> traces(GraphLayout.Page page) {
        return traces(page, GraphRouting.docks(page));
    }

    /**
     * Routes every edge and wire on the page and returns their traces in the order they were
     * resolved. Each finished trace becomes an obstacle for later ones, so the routing order
     * affects the shapes.
     */
    static List<Trace> traces(GraphLayout.Page page, Map<GraphRoutes.SocketKey, GraphRouting.Dock> docks) {
        Map<GraphRoutes.Key, Integer> colors = new LinkedHashMap<>();
        // Edges take the kind color of the node behind their source dock, looked up under
        // SocketKey(source, -1, 0).
        for (NetworkView.Edge edge : page.edges()) {
            GraphRoutes.Key key = GraphRoutes.key(edge);
            GraphRouting.Dock source = docks.get(new GraphRoutes.SocketKey(edge.source(), -1, 0));
            colors.put(key, kindColor(source.point().node()));
        }
        // Wires are colored by channel; a key seen again keeps its first position in the map but
        // takes the later color.
        for (NetworkView.Wire wire : page.wires()) {
            GraphRoutes.Key key = GraphRoutes.key(wire);
            colors.put(key, channelColor(wire.channel()));
        }

        ArrayList<GraphRoutes.Key> ordered = new ArrayList<>(colors.keySet());
        // Keys with a manual route sort first (false before true), then by channel and endpoints,
        // so hand-drawn routes are placed before the automatic ones.
        ordered.sort(Comparator.comparing((GraphRoutes.Key key) -> !page.routes().containsKey(key))
                .thenComparingInt(GraphRoutes.Key::channel)
                .thenComparing(GraphRoutes.Key::from).thenComparingInt(GraphRoutes.Key::fromSlot)
                .thenComparing(GraphRoutes.Key::to).thenComparingInt(GraphRoutes.Key::toSlot));
        Map<GraphRoutes.Key, Trace> traces = new LinkedHashMap<>();
        List<Trace> obstacles = new ArrayList<>();
        // Each dock used by some connection adds its stub (edge to exit) as a color-0 obstacle;
        // docks that no key touches add nothing.
        docks.forEach((socket, dock) -> colors.keySet().stream()
                .filter(key -> GraphRoutes.from(key).equals(socket) || GraphRoutes.to(key).equals(socket))
                .findFirst().ifPresent(key -> obstacles.add(new Trace(key,
                        new Corner[] {dock.edge(), dock.exit()}, 0))));
        LinkedHashSet<GraphRoutes.Key> pending = new LinkedHashSet<>(ordered);
        while (!pending.isEmpty()) {
            boolean resolved = false;
            // Iterates over a snapshot so keys can be removed; a child whose parent resolves
            // earlier in the same pass is handled in that pass.
            for (GraphRoutes.Key key : new ArrayList<>(pending)) {
                GraphRoutes.Key parentKey = page.joins().get(key);
                // A key joined to a parent waits until the parent has a trace.
                if (parentKey != null && pending.contains(parentKey)) continue;
                Trace parent = traces.get(parentKey);
                GraphRoutes.SocketKey common = parent == null ? null : GraphRoutes.common(key, parent.key());
                Trace trace;
                // Branching needs a drawn parent that shares a socket with the key, and no manual
                // route for the key; otherwise the key is routed end to end.
                if (common != null && !page.routes().containsKey(key)) {
                    GraphRouting.Dock destination =
                            docks.get(common.equals(GraphRoutes.from(key)) ? GraphRoutes.to(key) : GraphRoutes.from(key));
                    GraphJunctions.Branch branch = GraphJunctions.connect(page, key, parent, destination.exit(), obstacles);
                    trace = new Trace(key, branch.path(), colors.get(key), branch.junction());
                } else {
                    trace = new Trace(key, path(page, key, docks, obstacles), colors.get(key));
                }
                traces.put(key, trace);
                obstacles.add(trace);
                pending.remove(key);
                resolved = true;
            }
            // A pass with no progress means every remaining key waits on a pending parent, e.g.
            // two keys joined to each other. Those keys are routed on their own and the loop ends
            // instead of spinning forever.
            if (resolved) continue;
            for (GraphRoutes.Key key : pending) {
                Trace trace = new Trace(key, path(page, key, docks, obstacles), colors.get(key));
                traces.put(key, trace);
                obstacles.add(trace);
            }
            break;
        }
        // Unmodifiable copy, in the order the traces were resolved.
        return List.copyOf(traces.values());
    }

    private static Corner[] path(GraphLayout.Page page, GraphRoutes.Key key,
                                 Map<GraphRoutes.SocketKey, GraphRouting.Dock> docks, List<Trace> obstacles) {
        // Runs from the source exit to the target exit; with no bends, the automatic router uses
        // the obstacles and the key's channel.
        GraphRouting.Dock source = docks.get(GraphRoutes.from(key));
        GraphRouting.Dock target = docks.get(GraphRoutes.to(key));
        Corner start = source.exit();
        Corner end = target.exit();
        List<GraphRoutes.Bend> bends = page.routes().getOrDefault(key, List.of());
        if (bends.isEmpty()) return GraphRouting.automatic(page, start, end, obstacles, key.channel());

        ArrayList<Corner> result = new ArrayList<>();
        result.add(start);
        for (int i = 0; i < bends.size(); i++) {
            GraphRoutes.Bend bend = bends.get(i);
            // Only the first bend is checked against the source node, and only the final leg
            // against the target node.
            addCorner(result, new Corner(bend.x(), bend.y()), page, i == 0 ? source.point() : null);
        }
        addCorner(result, end, page, target.point());
        return GraphRouting.simplified(result).toArray(Corner[]::new);
    }

    /**
     * Joins corners horizontally first: (10,20) to (40,50) goes through (40,20). If that elbow
     * crosses endpoint, an automatic detour is appended instead, minus its first corner, which
     * repeats previous.
     */
    private static void addCorner(List<Corner> result, Corner corner, GraphLayout.Page page,
                                  GraphLayout.Point endpoint) {
        Corner previous = result.getLast();
        Corner elbow = new Corner(corner.x(), previous.y());
        if (endpoint != null && (GraphRouting.intersects(previous, elbow, endpoint)
                || GraphRouting.intersects(elbow, corner, endpoint))) {
            Corner[] detour = GraphRouting.automatic(page, previous, corner);
            for (int i = 1; i < detour.length; i++) result.add(detour[i]);
            return;
        }
        // The elbow is skipped when the corners share a row or column, so no duplicate point is
        // added.
        if (previous.x() != corner.x() && previous.y() != corner.y()) result.add(elbow);
        result.add(corner);
    }

    private static void line(Surface out, int fromX, int fromY, int toX, int toY, int color) {
        // The rect spans both endpoints inclusively, so (3,5) to (3,9) fills a 1x5 rect at (3,5).
        out.rect(Math.min(fromX, toX), Math.min(fromY, toY), Math.abs(toX - fromX) + 1,
                Math.abs(toY - fromY) + 1, color);
    }
}
