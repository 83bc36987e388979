/*
 * Builds the path for a connection that branches off an existing parent trace at the socket they
 * share. The parent's corners are turned to start at that socket. Each trunk segment offers the
 * point closest to the destination, and the cheapest point becomes the junction from which the
 * automatic router finishes the path. The result is turned again so it runs from the child's own
 * source to its target.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Routes a child connection off an already drawn parent trace, branching at the cheapest trunk point. */
final class GraphJunctions {
    /**
     * Path in the child's from-to order, plus the point where it leaves the trunk.
     */
    record Branch(GraphInk.Corner[] path, GraphInk.Corner junction) {}

    /**
     * Branch point on the trunk segment that ends at corner index segment, with its score.
     */
    private record Candidate(int segment, GraphInk.Corner point, int cost) {}

    static Branch connect(GraphLayout.Page page, GraphRoutes.Key child, GraphInk.Trace parent,
                          GraphInk.Corner destination, List<GraphInk.Trace> obstacles) {
        // common is non-null here, because traces() calls connect only after checking it.
        GraphRoutes.SocketKey common = GraphRoutes.common(child, parent.key());
        List<GraphInk.Corner> trunk = List.of(parent.corners());
        if (!common.equals(GraphRoutes.from(parent.key()))) trunk = trunk.reversed();
        // A single-corner trunk has no segments, so the branch leaves from that corner.
        if (trunk.size() == 1) {
            List<GraphInk.Corner> direct = List.of(GraphRouting.automatic(page, trunk.getFirst(),
                    destination, obstacles, child.channel()));
            if (!common.equals(GraphRoutes.from(child))) direct = direct.reversed();
            return new Branch(direct.toArray(GraphInk.Corner[]::new), trunk.getFirst());
        }

        List<Candidate> candidates = new ArrayList<>();
        int trunkLength = 0;
        for (int i = 1; i < trunk.size(); i++) {
            GraphInk.Corner before = trunk.get(i - 1);
            GraphInk.Corner after = trunk.get(i);
            boolean horizontal = before.y() == after.y();
            // The snapped destination coordinate is clamped onto the segment, which gives the
            // segment's closest grid-aligned point.
            int x = horizontal
                    ? Math.clamp(GraphRoutes.snapX(destination.x(), page.canvas()),
                    Math.min(before.x(), after.x()), Math.max(before.x(), after.x()))
                    : before.x();
            int y = horizontal ? before.y()
                    : Math.clamp(GraphRoutes.snapY(destination.y(), page.canvas()),
                    Math.min(before.y(), after.y()), Math.max(before.y(), after.y()));
            GraphInk.Corner point = new GraphInk.Corner(x, y);
            int offset = trunkLength + Math.abs(x - before.x()) + Math.abs(y - before.y());
            // Manhattan distance plus one eighth of the distance along the trunk, so earlier
            // points win near-ties. For example, with trunk (0,0)-(80,0)-(80,40), destination
            // (40,40) and snapping leaving 40, segment 1 gives (40,0) at 40+40/8=45 and segment 2
            // gives (80,40) at 40+120/8=55, so (40,0) wins.
            int cost = Math.abs(x - destination.x()) + Math.abs(y - destination.y()) + offset / 8;
            candidates.add(new Candidate(i, point, cost));
            trunkLength += Math.abs(before.x() - after.x()) + Math.abs(before.y() - after.y());
        }
        // min keeps the first of equal costs, which is the earliest segment.
        Candidate branch = candidates.stream().min(Comparator.comparingInt(Candidate::cost)).orElseThrow();
        // Keeps trunk corners 0..segment-1, ending at the segment's start, then adds the branch
        // point.
        ArrayList<GraphInk.Corner> path = new ArrayList<>(trunk.subList(0, branch.segment));
        path.add(branch.point);
        GraphInk.Corner[] tail = GraphRouting.automatic(page, branch.point, destination,
                obstacles, child.channel());
        // The tail's first corner is the branch point itself, so it is skipped.
        path.addAll(List.of(tail).subList(1, tail.length));
        List<GraphInk.Corner> result = GraphRouting.simplified(path);
        if (!common.equals(GraphRoutes.from(child))) result = result.reversed();
        return new Branch(result.toArray(GraphInk.Corner[]::new), branch.point);
    }

    private GraphJunctions() {
    }
}
