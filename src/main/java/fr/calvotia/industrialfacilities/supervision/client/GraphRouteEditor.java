/*
 * Turns pointer clicks and drags on the schematic into draft edits of one selected route or
 * socket, and passes finished edits to the three callbacks given to the constructor. A press in
 * click starts a Drag, each drag call rewrites the draft, and release commits it only if something
 * moved. After a commit the draft stays drawn on top of the page through displayed() until tick
 * sees the page match it or a 40-tick countdown ends. Hit testing checks bend handles first, then
 * socket docks, then route segments, in both hitTest and click.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;

/** State machine behind the schematic editor: bend drags, socket drags and pending saves. */
final class GraphRouteEditor {
    /**
     * Snapshot of the selection and drafts; socketChanged separates a committed null socket (a
     * reset) from no socket draft at all.
     */
    record Preview(
        GraphRoutes.Key key,
        List<GraphRoutes.Bend> route,
        GraphRoutes.SocketKey socketKey,
        GraphRoutes.Socket socket,
        boolean socketChanged
    ) {}

    private final BiConsumer<GraphRoutes.Key, List<GraphRoutes.Bend>> saveRoute;
    private final BiConsumer<GraphRoutes.SocketKey, GraphRoutes.Socket> saveSocket;
    /**
     * Called with the selected route key and the key of the trace clicked in join mode.
     */
    private final BiConsumer<GraphRoutes.Key, GraphRoutes.Key> joinRoutes;
    private GraphRoutes.Key selected;
    private GraphRoutes.SocketKey selectedSocket;
    /**
     * Null when no edit is pending, in which case the page's stored bends are used.
     */
    private List<GraphRoutes.Bend> routeDraft;
    private GraphRoutes.Socket socketDraft;
    /**
     * Set by any drag step that changed a draft; release commits only when it is true.
     */
    private boolean socketChanged, moved;
    private Drag dragging;
    /**
     * Countdown started by a commit; while it is above zero the draft keeps overriding the page.
     */
    private int pendingTicks;

    private sealed interface Drag permits Drag.Handle, Drag.Segment, Drag.Connector {
        record Handle(int index) implements Drag {}
        /**
         * pointer is the press coordinate across the segment (y for a horizontal one);
         * previousDraft and previousPending restore the state from before the press if the segment
         * ends up where it started.
         */
        record Segment(GraphInk.Corner[] path, int index, boolean horizontal, double pointer,
                       List<GraphRoutes.Bend> previousDraft, int previousPending) implements Drag {}
        /**
         * Dock anchor used to pick the nearest socket while the pointer moves.
         */
        record Connector(GraphLayout.Point point) implements Drag {}
    }

    GraphRouteEditor(
        BiConsumer<GraphRoutes.Key, List<GraphRoutes.Bend>> saveRoute,
        BiConsumer<GraphRoutes.SocketKey, GraphRoutes.Socket> saveSocket,
        BiConsumer<GraphRoutes.Key, GraphRoutes.Key> joinRoutes
    ) {
        this.saveRoute = saveRoute;
        this.saveSocket = saveSocket;
        this.joinRoutes = joinRoutes;
    }

    /**
     * Also zeroes the countdown, so any unconfirmed draft stops being shown at once.
     */
    void clear() {
        selected = null;
        selectedSocket = null;
        routeDraft = null;
        socketDraft = null;
        socketChanged = false;
        moved = false;
        dragging = null;
        pendingTicks = 0;
    }

    Preview preview() {
        return new Preview(selected, routeDraft, selectedSocket, socketDraft, socketChanged);
    }

    boolean dragging() {
        return dragging != null;
    }

    boolean selected() {
        return selected != null || selectedSocket != null;
    }

    boolean hitTest(GraphLayout.Page page, double x, double y, double tolerance) {
        if (handle(points(page), x, y, tolerance) >= 0) return true;
        GraphLayout.Page displayed = displayed(page);
        Map<GraphRoutes.SocketKey, GraphRouting.Dock> docks = GraphRouting.docks(displayed);
        // Docks get a tighter radius so that segments next to them stay clickable, e.g. tolerance
        // 10 gives 5.5, tolerance 4 gives 3, and tolerance 2 stays 2.
        double socketTolerance = Math.min(tolerance, Math.max(3, tolerance * 0.55));
        for (GraphRouting.Dock dock : docks.values()) {
            GraphInk.Corner edge = dock.edge();
            if (squared(x - edge.x(), y - edge.y()) <= socketTolerance * socketTolerance) return true;
        }
        return segment(GraphInk.traces(displayed, docks), x, y, tolerance) != null;
    }

    /**
     * Drops the selection when its route or socket is gone from the page; otherwise, when not
     * dragging, counts the commit countdown down and drops the drafts at zero or as soon as the
     * page already holds the draft.
     */
    void tick(GraphLayout.Page page) {
        if (selected != null && !page.contains(selected)
            || selectedSocket != null && !page.contains(selectedSocket)) {
            clear();
        } else if (dragging == null && pendingTicks > 0 && (--pendingTicks == 0 || synchronizedWith(page))) {
            routeDraft = null;
            socketDraft = null;
            socketChanged = false;
            pendingTicks = 0;
        }
    }

    private boolean synchronizedWith(GraphLayout.Page page) {
        // A route with no stored bends counts as an empty list, so a reset to List.of() is
        // recognised as saved.
        return selected == null
            ? Objects.equals(socketDraft, page.sockets().get(selectedSocket))
            : routeDraft.equals(page.routes().getOrDefault(selected, List.of()));
    }

    private List<GraphRoutes.Bend> points(GraphLayout.Page page) {
        return selected == null ? List.of()
            : routeDraft == null ? page.routes().getOrDefault(selected, List.of()) : routeDraft;
    }

    /**
     * Page as the user should see it, with the pending route draft or changed socket applied in
     * place of the stored one.
     */
    GraphLayout.Page displayed(GraphLayout.Page page) {
        if (selected != null && routeDraft != null) {
            // The join is removed so that the draft bends, not the joined path, are drawn for the
            // selected route.
            return page.withoutJoin(selected).withRoute(selected, routeDraft);
        }
        if (selectedSocket != null && socketChanged) return page.withSocket(selectedSocket, socketDraft);
        return page;
    }

    /**
     * For a socket, a reset committed as null makes this false while the draft is still shown.
     */
    boolean hasManualRoute(GraphLayout.Page page) {
        return selectedSocket == null
            ? (!points(page).isEmpty() || selected != null && page.joins().containsKey(selected))
            : displayed(page).sockets().containsKey(selectedSocket);
    }

    /**
     * Commits an empty bend list or a null socket, which go through the same save and countdown as
     * a normal edit.
     */
    void reset() {
        if (selected != null) commitRoute(List.of());
        if (selectedSocket != null) commitSocket(null);
    }

    @SuppressWarnings("checkstyle:ReturnCount")
    boolean click(GraphLayout.Page page, double x, double y, double tolerance,
                  int button, boolean onNode, boolean join) {
        // Only buttons 0 and 1 are handled; any other click is left unconsumed.
        if (button != 0 && button != 1) return false;
        // Join mode consumes the left click even when no compatible trace is hit, so the selection
        // stays as it was.
        if (join && button == 0 && selected != null && !onNode) {
            List<GraphInk.Trace> compatible = GraphInk.traces(displayed(page)).stream()
                .filter(trace -> GraphRoutes.canJoin(selected, trace.key(), page.joins()))
                .toList();
            SegmentHit hit = segment(compatible, x, y, tolerance);
            if (hit != null) {
                joinRoutes.accept(selected, hit.trace.key());
                clear();
            }
            return true;
        }
        List<GraphRoutes.Bend> bends = points(page);
        int handle = handle(bends, x, y, tolerance);
        if (handle >= 0) {
            // A right click on a handle deletes that bend and saves at once, without a drag.
            if (button == 1) {
                ArrayList<GraphRoutes.Bend> next = new ArrayList<>(bends);
                next.remove(handle);
                commitRoute(next);
            } else {
                start(new Drag.Handle(handle));
                // The drag replaces entries by index, so the draft must start as the current bend
                // list.
                routeDraft = bends;
            }
            return true;
        }
        // A right click away from a handle is not consumed.
        if (button != 0) return false;

        GraphLayout.Page displayed = displayed(page);
        Map<GraphRoutes.SocketKey, GraphRouting.Dock> docks = GraphRouting.docks(displayed);
        GraphRoutes.SocketKey socket = null;
        double socketTolerance = Math.min(tolerance, Math.max(3, tolerance * 0.55));
        // The search uses <=, so of two docks at equal distance the later one in iteration order
        // wins.
        double best = socketTolerance * socketTolerance;
        for (Map.Entry<GraphRoutes.SocketKey, GraphRouting.Dock> entry : docks.entrySet()) {
            GraphInk.Corner edge = entry.getValue().edge();
            double distance = squared(x - edge.x(), y - edge.y());
            if (distance <= best) {
                best = distance;
                socket = entry.getKey();
            }
        }
        if (socket != null) {
            // Picking a different socket drops any route or socket selection and its drafts first.
            if (!socket.equals(selectedSocket)) clear();
            selectedSocket = socket;
            start(new Drag.Connector(docks.get(socket).point()));
            return true;
        }
        // Clicks on node bodies are consumed without selecting anything behind them.
        if (onNode) return true;

        SegmentHit hit = segment(GraphInk.traces(displayed, docks), x, y, tolerance);
        if (hit != null) {
            if (!hit.trace.key().equals(selected)) clear();
            selected = hit.trace.key();
            GraphInk.Corner[] path = hit.trace.corners();
            // hit.index is at least 1, so index - 1 is the segment's start corner; equal y values
            // mean the segment is horizontal and will move vertically.
            boolean horizontal = path[hit.index - 1].y() == path[hit.index].y();
            start(new Drag.Segment(
                path, hit.index, horizontal, horizontal ? y : x, routeDraft, pendingTicks));
        } else if (selected != null && bends.size() < GraphRoutes.MAX_POINTS) {
            ArrayList<GraphRoutes.Bend> next = new ArrayList<>(bends);
            next.add(position(page, x, y));
            commitRoute(next);
        }
        return true;
    }

    private void start(Drag drag) {
        dragging = drag;
        moved = false;
    }

    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    void drag(GraphLayout.Page page, double x, double y) {
        // With no drag active the call does nothing and leaves moved unchanged.
        switch (dragging) {
            case null -> {
                return;
            }
            case Drag.Handle point ->
                {
                    ArrayList<GraphRoutes.Bend> next = new ArrayList<>(routeDraft);
                    next.set(point.index, position(page, x, y));
                    // Stored as an immutable copy so the list handed to the preview is not changed
                    // by later drags.
                    routeDraft = List.copyOf(next);
                }
            case Drag.Segment segment ->
                {
                    GraphInk.Corner start = segment.path[segment.index - 1];
                    // The pointer offset since the press is applied to the segment's original
                    // coordinate, e.g. a horizontal segment at y 40 pressed at y 42 and dragged to
                    // y 55 gives delta 13 and snaps 53.
                    double delta = (segment.horizontal ? y : x) - segment.pointer;
                    int snapped = segment.horizontal
                        ? GraphRoutes.snapY(start.y() + delta, page.canvas())
                        : GraphRoutes.snapX(start.x() + delta, page.canvas());
                    // Back at the original position the pre-press draft and countdown are restored
                    // and moved is cleared, so a click without real movement commits nothing.
                    if (Math.abs(delta) < 0.5 || snapped == (segment.horizontal ? start.y() : start.x())) {
                        routeDraft = segment.previousDraft;
                        pendingTicks = segment.previousPending;
                        moved = false;
                        return;
                    }
                    List<GraphRoutes.Bend> next = moveSegment(page, segment, snapped);
                    // A move that would need more than MAX_POINTS bends is ignored, leaving the
                    // last valid draft.
                    if (next == null) return;
                    routeDraft = next;
                }
            case Drag.Connector socket ->
                {
                    socketDraft = GraphRouting.closestSocket(socket.point, x, y);
                    socketChanged = true;
                }
            default -> throw new MatchException(null, null);
        }
        // A real change cancels any countdown left from an earlier commit, so release starts a
        // fresh one.
        moved = true;
        pendingTicks = 0;
    }

    /**
     * Shifts both corners of the dragged segment to the snapped coordinate and returns the
     * interior corners as bends. When the segment touches the first or last corner, that corner is
     * kept and a shifted copy added, so the route's endpoint stays put, e.g. path (0,0)-(50,0)
     * moved to y 20 becomes (0,0),(0,20),(50,20),(50,0) before simplification.
     */
    private static List<GraphRoutes.Bend> moveSegment(
        GraphLayout.Page page, Drag.Segment segment, int snapped
    ) {
        GraphInk.Corner[] path = segment.path;
        GraphInk.Corner a = path[segment.index - 1];
        GraphInk.Corner b = path[segment.index];
        GraphInk.Corner shiftedA = segment.horizontal
            ? new GraphInk.Corner(a.x(), snapped) : new GraphInk.Corner(snapped, a.y());
        GraphInk.Corner shiftedB = segment.horizontal
            ? new GraphInk.Corner(b.x(), snapped) : new GraphInk.Corner(snapped, b.y());
        ArrayList<GraphInk.Corner> next = new ArrayList<>();
        for (int i = 0; i < path.length; i++) {
            if (i == segment.index - 1) {
                if (i == 0) {
                    next.add(a);
                }
                next.add(shiftedA);
            } else if (i == segment.index) {
                next.add(shiftedB);
                if (i == path.length - 1) {
                    next.add(b);
                }
            } else {
                next.add(path[i]);
            }
        }
        List<GraphInk.Corner> simplified = GraphRouting.simplified(next);
        // When simplification leaves only the endpoints, keep a single bend at the
        // shifted corner so the route is not reduced to nothing.
        if (simplified.size() == 2) {
            return List.of(
                new GraphRoutes.Bend(shiftedA.x(), shiftedA.y()).within(page.canvas()));
        }
        if (simplified.size() - 2 > GraphRoutes.MAX_POINTS) return null;
        // The two end corners are dropped and each interior corner becomes a bend kept within the
        // canvas.
        return simplified.subList(1, simplified.size() - 1).stream()
            .map(corner -> new GraphRoutes.Bend(corner.x(), corner.y()).within(page.canvas()))
            .toList();
    }

    /**
     * The drag ends even when nothing moved; a socket selection commits the socket draft,
     * otherwise the route draft is committed.
     */
    void release() {
        dragging = null;
        if (!moved) return;
        if (selectedSocket != null) {
            commitSocket(socketDraft);
        } else {
            commitRoute(routeDraft);
        }
    }

    private void commitRoute(List<GraphRoutes.Bend> points) {
        // Copied so the stored draft cannot change under the callback or the equality check in
        // tick.
        routeDraft = List.copyOf(points);
        pendingTicks = 40;
        saveRoute.accept(selected, routeDraft);
    }

    private void commitSocket(GraphRoutes.Socket socket) {
        // socketChanged is set even for null so that displayed and the preview show the reset.
        socketDraft = socket;
        socketChanged = true;
        pendingTicks = 40;
        saveSocket.accept(selectedSocket, socket);
    }

    /**
     * Draws a handle for each bend of the selected route, then one on the edge of the selected
     * socket's dock if that dock exists.
     */
    void drawHandles(GuiGraphics graphics, GraphLayout.Page page) {
        for (GraphRoutes.Bend point : points(page)) drawHandle(graphics, point.x(), point.y());
        if (selectedSocket == null) return;
        GraphRouting.Dock dock = GraphRouting.docks(displayed(page)).get(selectedSocket);
        if (dock != null) drawHandle(graphics, dock.edge().x(), dock.edge().y());
    }

    private static void drawHandle(GuiGraphics graphics, int x, int y) {
        // A 7 by 7 outer square with a 5 by 5 inner square, both centred on the point.
        graphics.fill(x - 3, y - 3, x + 4, y + 4, 0xFF183041);
        graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xFFE4F2F9);
    }

    private record SegmentHit(GraphInk.Trace trace, int index) {}

    /**
     * Finds the segment nearest the point within tolerance by clamping the point into each
     * segment's bounding box, which equals the true distance for horizontal and vertical segments.
     * index is the segment's end corner, so it is always at least 1; ties go to the later segment.
     */
    private static SegmentHit segment(
        List<GraphInk.Trace> traces, double x, double y, double tolerance
    ) {
        SegmentHit closest = null;
        double best = tolerance * tolerance;
        for (GraphInk.Trace trace : traces) {
            GraphInk.Corner[] path = trace.corners();
            for (int i = 1; i < path.length; i++) {
                GraphInk.Corner a = path[i - 1];
                GraphInk.Corner b = path[i];
                double dx = x - Math.clamp(x, Math.min(a.x(), b.x()), Math.max(a.x(), b.x()));
                double dy = y - Math.clamp(y, Math.min(a.y(), b.y()), Math.max(a.y(), b.y()));
                double distance = squared(dx, dy);
                if (distance <= best) {
                    best = distance;
                    closest = new SegmentHit(trace, i);
                }
            }
        }
        return closest;
    }

    /**
     * Returns the index of the nearest bend within tolerance, or -1 when none is close enough.
     */
    private static int handle(List<GraphRoutes.Bend> bends, double x, double y, double tolerance) {
        int closest = -1;
        double best = tolerance * tolerance;
        for (int i = 0; i < bends.size(); i++) {
            GraphRoutes.Bend point = bends.get(i);
            double distance = squared(x - point.x(), y - point.y());
            if (distance <= best) {
                best = distance;
                closest = i;
            }
        }
        return closest;
    }

    private static double squared(double x, double y) {
        return x * x + y * y;
    }

    /**
     * Snaps both coordinates to the page canvas, as used for new and dragged bends.
     */
    private static GraphRoutes.Bend position(GraphLayout.Page page, double x, double y) {
        return new GraphRoutes.Bend(
            GraphRoutes.snapX(x, page.canvas()), GraphRoutes.snapY(y, page.canvas()));
    }
}
