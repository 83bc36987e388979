/*
 * Turns a graph page's logical signals into polylines and paints them as moving dots. plan indexes
 * the page's drawn wire traces, socket docks and ports. It finds each signal's socket route and
 * stitches the matching trace corners into one dock-to-dock path. A negative source slot gives a
 * direct hop; otherwise the route comes from a breadth-first search over the wires. draw later
 * takes those Travel values with the current time, measures each path and places evenly spaced
 * pulses along it through at, clipping every square to the canvas before handing it to the Paint
 * callback.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;
import fr.calvotia.industrialfacilities.supervision.NetworkView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plans logical packet paths and draws their moving pulses. */
final class GraphSignalPainter {
    /**
     * Receives each clipped rectangle with its position, size and ARGB color; the painter itself
     * never touches the screen.
     */
    @FunctionalInterface interface Paint { void rect(int x, int y, int width, int height, int rgb); }

    /**
     * One planned pulse path: corners in travel order, ARGB color, the tick it starts at, its
     * signal kind and the time it stops being drawn.
     */
    record Travel(List<GraphInk.Corner> path, int color, long tick, NetworkView.SignalKind kind, long until) {}

    /**
     * Returns an immutable list. A signal is dropped when an endpoint has no dock, a port is
     * missing, the source does not send or the target does not receive, there is no bus route, or
     * a hop has no trace.
     */
    static List<Travel> plan(GraphLayout.Page page, List<GraphInk.Trace> traces) {
        if (page.signals().isEmpty()) return List.of();
        Map<GraphRoutes.Key, GraphInk.Trace> ink = new HashMap<>();
        traces.forEach(trace -> ink.put(trace.key(), trace));
        Map<GraphRoutes.SocketKey, GraphRouting.Dock> docks = GraphRouting.docks(page);
        Map<GraphRoutes.SocketKey, NetworkView.Port> ports = new HashMap<>();
        page.points().forEach(point -> point.node().ports().forEach(port -> ports.put(
                new GraphRoutes.SocketKey(point.node().id(), port.slot(), port.channel()), port)));
        // Wires are undirected here, so each one adds both sockets to each other's neighbor list.
        Map<GraphRoutes.SocketKey, List<GraphRoutes.SocketKey>> neighbors = new HashMap<>();
        for (NetworkView.Wire wire : page.wires()) {
            GraphRoutes.Key key = GraphRoutes.key(wire);
            GraphRoutes.SocketKey from = GraphRoutes.from(key), to = GraphRoutes.to(key);
            neighbors.computeIfAbsent(from, ignored -> new ArrayList<>()).add(to);
            neighbors.computeIfAbsent(to, ignored -> new ArrayList<>()).add(from);
        }
        List<Travel> result = new ArrayList<>();
        for (NetworkView.Signal signal : page.signals()) {
            GraphRoutes.SocketKey from = new GraphRoutes.SocketKey(signal.from(), signal.fromSlot(), signal.channel());
            GraphRoutes.SocketKey to = new GraphRoutes.SocketKey(signal.to(), signal.toSlot(), signal.channel());
            if (!docks.containsKey(from) || !docks.containsKey(to)) continue;
            // Only slotted signals are checked against port modes; a negative source slot skips
            // the check and goes straight from source to target.
            if (signal.fromSlot() >= 0) {
                NetworkView.Port source = ports.get(from), target = ports.get(to);
                if (source == null || target == null || !FrequencyChip.Mode.fromId(source.mode()).sends()
                        || !FrequencyChip.Mode.fromId(target.mode()).receives()) continue;
            }
            List<GraphRoutes.SocketKey> route = signal.fromSlot() < 0
                    ? List.of(from, to) : busPath(neighbors, from, to);
            if (route.isEmpty()) continue;
            List<GraphInk.Corner> path = new ArrayList<>();
            int color = GraphInk.CYAN;
            boolean exact = true;
            // Each hop must match a trace on the same channel. The first hop adds the source dock
            // edge and the last adds the target dock edge. The color left over is that of the last
            // hop's trace.
            for (int i = 1; i < route.size(); i++) {
                GraphRoutes.SocketKey previous = route.get(i - 1), next = route.get(i);
                GraphRoutes.Key key = new GraphRoutes.Key(previous.node(), previous.slot(),
                        next.node(), next.slot(), signal.channel());
                GraphInk.Trace trace = ink.get(key);
                if (trace == null) { exact = false; break; } // a route with a missing segment is not drawn
                color = trace.color();
                if (i == 1) append(path, docks.get(previous).edge());
                List<GraphInk.Corner> corners = List.of(trace.corners());
                // Corners are reversed when the key's from socket is not the one this hop leaves,
                // so the polyline keeps travel order.
                if (!GraphRoutes.from(key).equals(previous)) corners = corners.reversed();
                for (GraphInk.Corner corner : corners) append(path, corner);
                if (i == route.size() - 1) append(path, docks.get(next).edge());
            }
            // Control kinds override the trace color; other kinds keep it.
            color = switch (signal.kind()) {
                case OPEN    -> 0xFF55E681;  // reserved control-state hues
                case CLOSE   -> 0xFFFF6464;
                case LOCKDOWN -> 0xFFFFA547;
                default -> color;
            };
            // A one-socket route (source equals target) has no hops, leaves the path empty and is
            // skipped here.
            if (exact && path.size() >= 2) result.add(new Travel(List.copyOf(path), color, signal.tick(), signal.kind(), signal.until()));
        }
        return List.copyOf(result);
    }

    /**
     * Breadth-first search, so the route has the fewest wire hops. previous maps each reached
     * socket to the one it came from, with from mapped to itself as the start marker. The result
     * is empty when to is unreachable and just [from] when from equals to.
     */
    private static List<GraphRoutes.SocketKey> busPath(Map<GraphRoutes.SocketKey, List<GraphRoutes.SocketKey>> neighbors,
            GraphRoutes.SocketKey from, GraphRoutes.SocketKey to) {
        Map<GraphRoutes.SocketKey, GraphRoutes.SocketKey> previous = new HashMap<>();
        Deque<GraphRoutes.SocketKey> queue = new ArrayDeque<>();
        previous.put(from, from);
        queue.add(from);
        while (!queue.isEmpty() && !previous.containsKey(to)) {
            GraphRoutes.SocketKey current = queue.removeFirst();
            for (GraphRoutes.SocketKey next : neighbors.getOrDefault(current, List.of()))
                if (previous.putIfAbsent(next, current) == null) queue.addLast(next);
        }
        if (!previous.containsKey(to)) return List.of();
        List<GraphRoutes.SocketKey> route = new ArrayList<>();
        // Walks back from to until from, then reverses for source-first order.
        for (GraphRoutes.SocketKey key = to; !key.equals(from); key = previous.get(key)) route.add(key);
        route.add(from);
        return route.reversed();
    }

    /**
     * Keeps the polyline minimal: a repeated last corner is skipped and middle corners collinear
     * on one axis are dropped. Example: (0,0),(5,0) plus (9,0) removes (5,0) and ends as
     * (0,0),(9,0). Adding (0,0) instead removes (5,0), then returns because the last corner
     * already equals it.
     */
    private static void append(List<GraphInk.Corner> path, GraphInk.Corner corner) {
        if (!path.isEmpty() && path.getLast().equals(corner)) return;
        while (path.size() >= 2) {
            GraphInk.Corner first = path.get(path.size() - 2), second = path.getLast();
            if ((first.x() == second.x() && second.x() == corner.x()) || (first.y() == second.y() && second.y() == corner.y()))
                path.removeLast();
            else break;
            if (path.getLast().equals(corner)) return;
        }
        path.add(corner);
    }

    /**
     * time uses the same unit as tick and until; travels not yet started or already ended draw
     * nothing.
     */
    static void draw(Paint out, List<Travel> traffic, double time, GraphLayout.Canvas canvas) {
        for (Travel travel : traffic) {
            double age = time - travel.tick;
            if (age < 0 || time >= travel.until) continue;
            double length = 0;
            for (int i = 1; i < travel.path.size(); i++) length += distance(travel.path.get(i - 1), travel.path.get(i));
            // Pulses are 24 units apart and advance 3 units per time unit. Example: age 10 gives
            // 30 % 24 = 6, so dots sit at 6, 30, 54 and so on up to the path length.
            double travelled = (age * 3) % 24;
            // Fades over the last 10 time units: with 5 left, alpha is 255 * 0.5 = 127.
            int alpha = (int) (255 * Math.min(1, (travel.until - time) / 10));
            // Generic signals use one fixed hue; others keep the planned RGB under the computed
            // alpha.
            int color = (alpha << 24) | (travel.kind == NetworkView.SignalKind.GENERIC ? 0x00EAFBFF : travel.color & 0x00FFFFFF);
            int emitted = 0;
            // The counter caps each travel at 96 dots however long its path is.
            for (double cursor = travelled; cursor <= length && emitted++ < 96; cursor += 24) {
                GraphInk.Corner point = at(travel.path, cursor);
                // Each dot is a 3 by 3 square centered on the path point.
                rect(out, canvas, point.x() - 1, point.y() - 1, 3, 3, color);
            }
        }
    }

    /**
     * Uses Manhattan lengths like draw and steps over zero-length segments; a distance past the
     * end returns the last corner. Example: along (0,0),(10,0),(10,10), distance 14 gives (10,4).
     */
    static GraphInk.Corner at(List<GraphInk.Corner> path, double distance) {
        for (int i = 1; i < path.size(); i++) {
            GraphInk.Corner a = path.get(i - 1), b = path.get(i);
            double length = distance(a, b);
            if (distance <= length && length > 0) return new GraphInk.Corner(
                    (int) Math.round(a.x() + (b.x() - a.x()) * distance / length),
                    (int) Math.round(a.y() + (b.y() - a.y()) * distance / length));
            distance -= length;
        }
        return path.getLast();
    }

    private static int distance(GraphInk.Corner a, GraphInk.Corner b) {
        return Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y());
    }

    private static void rect(Paint out, GraphLayout.Canvas canvas, int x, int y, int width, int height, int color) {
        // Clips to the canvas with nothing painted above row 17; a square fully outside never
        // reaches the callback.
        int left = Math.max(0, x), top = Math.max(17, y);
        int right = Math.min(canvas.width(), x + width);
        int bottom = Math.min(canvas.height(), y + height);
        if (right > left && bottom > top) out.rect(left, top, right - left, bottom - top, color);
    }

    private GraphSignalPainter() {}
}
