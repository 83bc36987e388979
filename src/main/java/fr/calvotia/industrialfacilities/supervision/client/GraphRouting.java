/*
 * Works out where each cable leaves a node card and which orthogonal path it follows across the
 * page. docks pairs every socket key with the cards at the other end of its wires and edges, then
 * places a dock from the manual socket if one is stored, or else scores the four sides. automatic
 * takes two exit corners and tries one-track routes, then two-track routes, then an A* search over
 * a grid of candidate tracks. A shared Candidate keeps the cheapest path offered so far, scored by
 * segmentCost: Manhattan length, a huge penalty for crossing a card, and conflict penalties
 * against traces on other channels.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;
import fr.calvotia.industrialfacilities.supervision.NetworkView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Chooses wire attachment points and orthogonal paths across displayed nodes and
 * previously placed traces while preferring free channel tracks on the fixed grid.
 */
final class GraphRouting {

    private GraphRouting() {
    }

    /**
     * Port keys are seeded first, so unconnected ports still get a dock. Wire and edge endpoints
     * are added through computeIfAbsent, so a key with no matching port still gets an entry.
     */
    static Map<GraphRoutes.SocketKey, Dock> docks(GraphLayout.Page page) {
        Map<UUID, GraphLayout.Point> points = new LinkedHashMap<>();
        Map<GraphRoutes.SocketKey, List<GraphLayout.Point>> neighbours = new LinkedHashMap<>();
        for (GraphLayout.Point point : page.points()) {
            points.put(point.node().id(), point);
            for (NetworkView.Port port : point.node().ports()) {
                neighbours.put(new GraphRoutes.SocketKey(point.node().id(), port.slot(), port.channel()), new ArrayList<>());
            }
        }
        // Each connection adds the far card to both of its endpoint keys, so a socket with three
        // wires lists three targets. A duplicate wire lists the same target twice.
        for (NetworkView.Wire wire : page.wires()) link(neighbours, points, GraphRoutes.key(wire));
        for (NetworkView.Edge edge : page.edges()) link(neighbours, points, GraphRoutes.key(edge));

        Map<GraphRoutes.SocketKey, Dock> result = new LinkedHashMap<>();
        neighbours.forEach((key, connected) -> {
            GraphLayout.Point point = points.get(key.node());
            // A stored manual socket always wins over automatic placement; automaticDock runs only
            // for keys without one.
            GraphRoutes.Socket manual = page.sockets().get(key);
            result.put(key, manual == null
                    ? automaticDock(page, point, key.slot(), connected)
                    : dock(point, manual, page.canvas()));
        });
        return result;
    }

    /**
     * The from-side socket learns about the to-node's card and the to-side socket about the
     * from-node's card; only the far card's centre matters for scoring.
     */
    private static void link(Map<GraphRoutes.SocketKey, List<GraphLayout.Point>> neighbours, Map<UUID, GraphLayout.Point> points, GraphRoutes.Key key) {
        neighbours.computeIfAbsent(GraphRoutes.from(key), ignored -> new ArrayList<>()).add(points.get(key.to()));
        neighbours.computeIfAbsent(GraphRoutes.to(key), ignored -> new ArrayList<>()).add(points.get(key.from()));
    }

    /**
     * Scores each side by distance and direction to the connected cards and returns the cheapest.
     * The strict comparison means a tie keeps the side that comes first in Side.values().
     */
    private static Dock automaticDock(GraphLayout.Page page, GraphLayout.Point point, int slot, List<GraphLayout.Point> connected) {
        boolean stable = slot >= 0 && (point.node().kind().equals("terminal") || point.node().kind().equals("automation"));
        // Terminal and automation cards with a non-negative slot spread sockets by slot modulo 4:
        // lanes -24, -8, 8, 24 along a top or bottom edge, or -7, -2, 3, 8 along a side edge. Slot
        // 5 gives lane -8 and vertical -2. Other cards use offset 0.
        int lane = stable ? -24 + Math.floorMod(slot, 4) * 16 : 0;
        int vertical = stable ? -7 + Math.floorMod(slot, 4) * 5 : 0;
        // With no connected card there is nothing to score, so the socket falls back to the bottom
        // side at its lane.
        if (connected.isEmpty()) return dock(point, new GraphRoutes.Socket(GraphRoutes.Side.BOTTOM, lane), page.canvas());

        Dock best = null;
        int bestCost = Integer.MAX_VALUE;
        for (GraphRoutes.Side side : GraphRoutes.Side.values()) {
            Dock candidate = dock(point, new GraphRoutes.Socket(side, side.horizontal() ? lane : vertical), page.canvas());
            // The exit equals the edge only when canvas clamping pulled the stub back onto the
            // card, so such a side is heavily penalised.
            int cost = candidate.edge.equals(candidate.exit) ? 4096 : 0;
            for (GraphLayout.Point target : connected) {
                int dx = target.x() - candidate.edge.x();
                int dy = target.y() - candidate.edge.y();
                cost += Math.abs(dx) + Math.abs(dy);
                // The dot product is zero or negative when the target is beside or behind this
                // side's outward direction, adding 45 so the cable does not have to double back.
                if (dx * side.dx + dy * side.dy <= 0) cost += 45;
                // A target almost level with the card (within 21 vertically) makes top and bottom
                // exits awkward. A target almost in line with it (within 74 horizontally) does the
                // same for left and right exits. Either case adds 32.
                if (side.horizontal()
                        ? Math.abs(target.y() - point.y()) <= 21
                        : Math.abs(target.x() - point.x()) <= 74) cost += 32;
            }
            // 8192 per other card that the short exit stub touches outweighs any realistic
            // distance difference, so only a blocked page picks such a side.
            for (GraphLayout.Point obstacle : page.points()) {
                if (obstacle != point && intersects(candidate.edge, candidate.exit, obstacle)) cost += 8192;
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Converts a stable side/offset pair into the actual edge point and the exit
     * corner. The exit follows the side outward, so each cable first leaves the
     * card perpendicularly before turning onto the shared routing grid.
     */
    static Dock dock(GraphLayout.Point point, GraphRoutes.Socket socket, GraphLayout.Canvas canvas) {
        GraphRoutes.Side side = socket.side();
        int edgeX = point.x() + (side.horizontal() ? socket.offset() : side.dx * 37);
        int edgeY = point.y() + (side.horizontal() ? (side == GraphRoutes.Side.TOP ? -10 : 11) : socket.offset());
        GraphInk.Corner edge = new GraphInk.Corner(edgeX, edgeY);
        GraphInk.Corner exit = new GraphInk.Corner(
                Math.clamp(edgeX + side.dx * 4, 0, canvas.width() - 1),
                Math.clamp(edgeY + side.dy * 4, 17, canvas.height() - 1));
        return new Dock(point, socket, edge, exit);
    }

    /**
     * Turns a pointer position into a socket. Each side gets an offset equal to the pointer's
     * coordinate along that edge, rounded and clamped to ±32 on top and bottom or ±7 on the sides.
     * The side whose resulting edge point lies nearest the pointer wins. For a pointer at dx=50,
     * dy=3, the top and bottom candidates clamp to offset 32 and stay far away, while a side edge
     * at x=±37, y=3 can be only 13 units off.
     */
    static GraphRoutes.Socket closestSocket(GraphLayout.Point point, double mouseX, double mouseY) {
        double dx = mouseX - point.x();
        double dy = mouseY - point.y();
        return Arrays.stream(GraphRoutes.Side.values()).map(side -> {
                    double along = side.horizontal() ? dx : dy;
                    int limit = side.horizontal() ? 32 : 7;
                    return new GraphRoutes.Socket(side, Math.clamp((int) Math.round(along), -limit, limit));
                })
                .min(Comparator.comparingDouble(socket -> {
                    GraphRoutes.Side side = socket.side();
                    // These expressions repeat the edge geometry of dock, so the distance is
                    // measured to the exact point the dock would use.
                    double ax = dx - (side.horizontal() ? socket.offset() : side.dx * 37);
                    double ay = dy - (side.horizontal() ? (side == GraphRoutes.Side.TOP ? -10 : 11) : socket.offset());
                    return ax * ax + ay * ay;
                }))
                .orElseThrow();
    }

    /**
     * Routes with no occupied traces, so channel 0 only affects skipping and nothing is skipped.
     */
    static GraphInk.Corner[] automatic(GraphLayout.Page page, GraphInk.Corner source, GraphInk.Corner sink) {
        return automatic(page, source, sink, List.of(), 0);
    }

    /**
     * Builds the cheapest orthogonal route between the two endpoints, avoiding node
     * cards and the traces already drawn on other channels.
     */
    static GraphInk.Corner[] automatic(GraphLayout.Page page, GraphInk.Corner source, GraphInk.Corner sink, List<GraphInk.Trace> occupied, int channel) {
        // Candidate tracks are gathered in insertion order, so earlier entries such as the
        // midpoint get the first chance at ties in Candidate.
        LinkedHashSet<Integer> trackYs = new LinkedHashSet<>();
        LinkedHashSet<Integer> trackXs = new LinkedHashSet<>();
        trackYs.add((source.y() + sink.y()) / 2);
        trackYs.add(source.y()); trackYs.add(sink.y());
        trackXs.add((source.x() + sink.x()) / 2);
        trackXs.add(source.x()); trackXs.add(sink.x());
        // The canvas borders, with y starting at 17, match the clamp range used for exit corners
        // in dock.
        trackYs.add(17); trackYs.add(page.canvas().height() - 1);
        trackXs.add(0); trackXs.add(page.canvas().width() - 1);
        // Tracks sit two units beyond each card box (box spans x±37 and y-10..y+11), giving lanes
        // that hug a card without touching it.
        for (GraphLayout.Point point : page.points()) {
            trackYs.add(Math.max(17, point.y() - 12));
            trackYs.add(Math.min(page.canvas().height() - 1, point.y() + 13));
            trackXs.add(Math.max(0, point.x() - 39));
            trackXs.add(Math.min(page.canvas().width() - 1, point.x() + 39));
        }
        // Traces on the same channel are ignored here and in segmentCost, so cables of one channel
        // may share a track. Other channels get snapped tracks 12 units to either side of every
        // corner, giving routes room to run alongside.
        for (GraphInk.Trace trace : occupied) {
            if (trace.key().channel() == channel) continue;
            for (GraphInk.Corner corner : trace.corners()) {
                trackYs.add(GraphRoutes.snapY(corner.y() - 12, page.canvas()));
                trackYs.add(GraphRoutes.snapY(corner.y() + 12, page.canvas()));
                trackXs.add(GraphRoutes.snapX(corner.x() - 12, page.canvas()));
                trackXs.add(GraphRoutes.snapX(corner.x() + 12, page.canvas()));
            }
        }

        Candidate candidate = new Candidate(page.points(), occupied, channel);
        // Each offer is a Z route: leave vertically, run along one horizontal track, drop
        // vertically to the sink. The next loop offers the mirrored form through one vertical
        // track. Simplification removes zero-length legs.
        for (int y : trackYs) {
            candidate.offer(source, new GraphInk.Corner(source.x(), y), new GraphInk.Corner(sink.x(), y), sink);
        }
        for (int x : trackXs) {
            candidate.offer(source, new GraphInk.Corner(x, source.y()), new GraphInk.Corner(x, sink.y()), sink);
        }
        // Two-bend routes and the grid search are tried only when no cheap single-bend
        // route exists and neither endpoint lies inside a card.
        if (candidate.cost < 1024
                || page.points().stream().anyMatch(point -> intersects(source, source, point) || intersects(sink, sink, point))) {
            return candidate.path;
        }
        // Only the 20 tracks nearest the midpoint on each axis are combined, capping the two-track
        // phase at 800 offers instead of a product over all tracks.
        List<Integer> yCandidates = trackYs.stream().sorted(Comparator.comparingInt(y -> Math.abs(y - ((source.y() + sink.y()) / 2)))).limit(20).toList();
        List<Integer> xCandidates = trackXs.stream().sorted(Comparator.comparingInt(x -> Math.abs(x - ((source.x() + sink.x()) / 2)))).limit(20).toList();
        for (int y : yCandidates) {
            for (int x : xCandidates) {
                candidate.offer(source, new GraphInk.Corner(source.x(), y), new GraphInk.Corner(x, y), new GraphInk.Corner(x, sink.y()), sink);
                candidate.offer(source, new GraphInk.Corner(x, source.y()), new GraphInk.Corner(x, y), new GraphInk.Corner(sink.x(), y), sink);
            }
        }
        // The grid search runs only when every shaped route still carries a penalty. Its result
        // competes through the same offer, so it replaces the current path only if it is strictly
        // cheaper.
        if (candidate.cost >= 1024) {
            GraphInk.Corner[] path = search(page, source, sink, trackYs, trackXs, occupied, channel);
            if (path != null) candidate.offer(path);
        }
        return candidate.path;
    }

    /**
     * Keeps the cheapest route offered so far. path stays null until some offer completes with a
     * cost below Integer.MAX_VALUE.
     */
    private static final class Candidate {
        private final List<GraphLayout.Point> obstacles;
        private final List<GraphInk.Trace> occupied;
        private final int channel;
        int cost = Integer.MAX_VALUE;
        GraphInk.Corner[] path;

        Candidate(List<GraphLayout.Point> obstacles, List<GraphInk.Trace> occupied, int channel) {
            this.obstacles = obstacles;
            this.occupied = occupied;
            this.channel = channel;
        }

        void offer(GraphInk.Corner... points) {
            List<GraphInk.Corner> simplified = simplified(List.of(points));
            // Each corner costs 4, so among equal-length routes the one with fewer bends wins.
            int candidateCost = simplified.size() * 4;
            // Summing stops once the partial cost reaches the current best, since segment costs
            // are never negative and the offer could no longer win.
            for (int index = 1; index < simplified.size() && candidateCost < cost; index++) {
                candidateCost += segmentCost(simplified.get(index - 1), simplified.get(index), obstacles, occupied, channel);
            }
            if (candidateCost < cost) {
                cost = candidateCost;
                path = simplified.toArray(GraphInk.Corner[]::new);
            }
        }
    }

    /**
     * Cost of one straight segment: Manhattan length, plus 1,000,000 for each card box it touches,
     * plus conflict with every segment of traces on other channels.
     */
    private static int segmentCost(GraphInk.Corner a, GraphInk.Corner b, List<GraphLayout.Point> obstacles, List<GraphInk.Trace> occupied, int channel) {
        int cost = Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y());
        for (GraphLayout.Point obstacle : obstacles) if (intersects(a, b, obstacle)) cost += 1_000_000;
        for (GraphInk.Trace trace : occupied) {
            if (trace.key().channel() == channel) continue;
            GraphInk.Corner[] other = trace.corners();
            for (int index = 1; index < other.length; index++)
                cost += conflict(a, b, other[index - 1], other[index]);
        }
        return cost;
    }

    /**
     * Parallel segments on the same line that overlap cost 2048 plus 32 per unit of overlap. A
     * horizontal run from x=0 to 10 and another from x=4 to 20 on the same y overlap by 6 and cost
     * 2240. Perpendicular segments that cross or touch cost 1024. A zero-length segment counts as
     * horizontal.
     */
    static int conflict(GraphInk.Corner a, GraphInk.Corner b, GraphInk.Corner c, GraphInk.Corner d) {
        boolean ah = a.y() == b.y();
        boolean bh = c.y() == d.y();
        if (ah == bh) {
            if (ah ? a.y() != c.y() : a.x() != c.x()) return 0;
            int aMin = ah ? Math.min(a.x(), b.x()) : Math.min(a.y(), b.y());
            int aMax = ah ? Math.max(a.x(), b.x()) : Math.max(a.y(), b.y());
            int bMin = ah ? Math.min(c.x(), d.x()) : Math.min(c.y(), d.y());
            int bMax = ah ? Math.max(c.x(), d.x()) : Math.max(c.y(), d.y());
            // Collinear segments that only meet at an endpoint give overlap 0 and cost nothing.
            int overlap = Math.min(aMax, bMax) - Math.max(aMin, bMin);
            return overlap > 0 ? 2048 + overlap * 32 : 0;
        }
        GraphInk.Corner horizontalA = ah ? a : c;
        GraphInk.Corner horizontalB = ah ? b : d;
        GraphInk.Corner verticalA = ah ? c : a;
        GraphInk.Corner verticalB = ah ? d : b;
        // Bounds are inclusive, so a corner landing exactly on the other trace still counts as a
        // crossing.
        return between(horizontalA.x(), verticalA.x(), horizontalB.x())
                && between(verticalA.y(), horizontalA.y(), verticalB.y()) ? 1024 : 0;
    }

    /**
     * Order-independent inclusive range check; the first and last arguments may come in either
     * order.
     */
    private static boolean between(int min, int value, int max) {
        return Math.min(min, max) <= value && value <= Math.max(min, max);
    }

    /**
     * node is a row-major grid index, cost the path cost so far, and estimate that cost plus the
     * Manhattan distance to the sink, which orders the queue.
     */
    private record Step(int node, int cost, int estimate) {
    }

    /**
     * A* over the grid formed by every candidate track plus regular grid lines. Returns null if
     * the sink cell is unreachable.
     */
    private static GraphInk.Corner[] search(GraphLayout.Page page, GraphInk.Corner source, GraphInk.Corner sink, Set<Integer> trackYs, Set<Integer> trackXs, List<GraphInk.Trace> occupied, int channel) {
        TreeSet<Integer> xs = new TreeSet<>(trackXs);
        TreeSet<Integer> ys = new TreeSet<>(trackYs);
        for (int x = GraphRoutes.GRID_X; x < page.canvas().width(); x += GraphRoutes.GRID) xs.add(x);
        for (int y = GraphRoutes.GRID_Y + GraphRoutes.GRID; y < page.canvas().height(); y += GraphRoutes.GRID) ys.add(y);
        int[] x = xs.stream().mapToInt(Integer::intValue).toArray();
        int[] y = ys.stream().mapToInt(Integer::intValue).toArray();
        int width = x.length;
        int size = width * y.length;
        // binarySearch finds the source and sink here because their coordinates were added to the
        // track sets in automatic.
        int start = Arrays.binarySearch(y, source.y()) * width + Arrays.binarySearch(x, source.x());
        int goal = Arrays.binarySearch(y, sink.y()) * width + Arrays.binarySearch(x, sink.x());
        int[] cost = new int[size];
        int[] previous = new int[size];
        Arrays.fill(cost, Integer.MAX_VALUE);
        Arrays.fill(previous, -1);
        // Ties on estimate fall back to the node index, so equal-cost searches expand cells in a
        // fixed order.
        PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingInt(Step::estimate).thenComparingInt(Step::node));
        cost[start] = 0;
        open.add(new Step(start, 0, 0));
        while (!open.isEmpty()) {
            Step current = open.remove();
            // Entries are never removed when a cell improves; an outdated entry is recognised by
            // its cost and skipped.
            if (current.cost != cost[current.node]) continue;
            if (current.node == goal) break;
            int gx = current.node % width;
            int gy = current.node / width;
            GraphInk.Corner point = new GraphInk.Corner(x[gx], y[gy]);
            // Four neighbours in row-major indexing: left and right are ±1, up and down are
            // ±width, and -1 marks a step off the grid.
            int[] next = {gx > 0 ? current.node - 1 : -1, gx + 1 < width ? current.node + 1 : -1, gy > 0 ? current.node - width : -1, gy + 1 < y.length ? current.node + width : -1};
            for (int other : next) {
                if (other < 0) continue;
                GraphInk.Corner target = new GraphInk.Corner(x[other % width], y[other / width]);
                // Each step adds 1 on top of segmentCost. segmentCost is at least the Manhattan
                // length, so the heuristic never overestimates the remaining cost.
                int nextCost = current.cost + segmentCost(point, target, page.points(), occupied, channel) + 1;
                if (nextCost >= cost[other]) continue;
                cost[other] = nextCost;
                previous[other] = current.node;
                open.add(new Step(other, nextCost, nextCost + Math.abs(target.x() - sink.x()) + Math.abs(target.y() - sink.y())));
            }
        }
        if (cost[goal] == Integer.MAX_VALUE) return null;
        ArrayList<GraphInk.Corner> path = new ArrayList<>();
        // The walk stops at the start cell, whose previous entry is still -1.
        for (int cell = goal; cell >= 0; cell = previous[cell]) path.add(new GraphInk.Corner(x[cell % width], y[cell / width]));
        return simplified(path.reversed()).toArray(GraphInk.Corner[]::new);
    }

    /**
     * Inclusive overlap test between the segment's bounding box and the card box (x±37,
     * y-10..y+11). Passing the same corner twice tests a single point.
     */
    static boolean intersects(GraphInk.Corner a, GraphInk.Corner b, GraphLayout.Point point) {
        int left = point.x() - 37, right = point.x() + 37, top = point.y() - 10, bottom = point.y() + 11;
        return Math.min(a.x(), b.x()) <= right && Math.max(a.x(), b.x()) >= left
                && Math.min(a.y(), b.y()) <= bottom && Math.max(a.y(), b.y()) >= top;
    }

    /**
     * Drops repeated corners and any middle corner lying between its neighbours on one straight
     * line. For example, (0,0), (0,5), (0,9) becomes (0,0), (0,9). A corner where the path doubles
     * back is kept.
     */
    static List<GraphInk.Corner> simplified(List<GraphInk.Corner> path) {
        List<GraphInk.Corner> result = new ArrayList<>();
        for (GraphInk.Corner next : path) {
            if (!result.isEmpty() && result.getLast().equals(next)) continue;
            if (result.size() >= 2) {
                GraphInk.Corner before = result.get(result.size() - 2);
                GraphInk.Corner middle = result.getLast();
                // Only the last two kept corners are checked after each addition; that is enough
                // because any straight run collapses one corner at a time.
                if ((before.x() == middle.x() && middle.x() == next.x() && between(before.y(), middle.y(), next.y()))
                        || (before.y() == middle.y() && middle.y() == next.y() && between(before.x(), middle.x(), next.x())))
                    result.removeLast();
            }
            result.add(next);
        }
        return result;
    }

    /**
     * Dock pairs the card and chosen socket with the edge point on the card border and the exit
     * corner four units outward, clamped to the canvas.
     */
    record Dock(GraphLayout.Point point, GraphRoutes.Socket socket, GraphInk.Corner edge, GraphInk.Corner exit) {
    }
}
