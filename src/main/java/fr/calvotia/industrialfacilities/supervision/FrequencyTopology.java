/*
 * Builds the frequency part of a network view for one viewer. For each node it keeps only the
 * ports whose frequency permits that viewer, then draws wires between endpoints sharing a
 * frequency. view collects the permitted ports per frequency in first-seen order and hands each
 * group to wireChannel. wireChannel links the connections along the shortest in-range hops, using
 * root as a union-find lookup so no hop joins two connections that are already connected. The
 * given edges and events pass through unchanged.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class FrequencyTopology {
    /**
     * A node with no permitted ports, or with no endpoint, is returned as given rather than with
     * an empty port list. The channel number on ports and wires is the frequency's hashCode.
     */
    static NetworkView view(FrequencyNetwork network, UUID viewer, List<NetworkView.Node> nodes,
            List<NetworkView.Edge> edges, List<NetworkView.Notice> events) {
        var channels = new LinkedHashMap<FrequencyChip, Map<Vertex, Connection>>();
        var visible = new ArrayList<NetworkView.Node>();
        for (var node : nodes) {
            var endpoint = network.endpoint(node.id());
            var ports = new ArrayList<NetworkView.Port>();
            if (endpoint != null) for (var port : network.ports(node.id())) {
                if (!port.frequency().permits(viewer)) continue;
                ports.add(new NetworkView.Port(port.slot(), port.frequency().hashCode(), port.mode().ordinal()));
                // putIfAbsent keeps the first port seen for a given node and slot.
                channels.computeIfAbsent(port.frequency(), chip -> new LinkedHashMap<>())
                        .putIfAbsent(new Vertex(node.id(), port.slot()), new Connection(endpoint, port.slot()));
            }
            visible.add(ports.isEmpty() ? node : node.withPorts(List.copyOf(ports)));
        }
        var wires = new ArrayList<NetworkView.Wire>();
        channels.forEach((chip, connections) -> wireChannel(List.copyOf(connections.values()), chip.hashCode(),
                wires));
        return new NetworkView(List.copyOf(visible), edges, List.copyOf(wires), events);
    }

    /**
     * Builds a minimum spanning forest by squared distance. Example: connections A, B and C all in
     * range with AB 4, BC 9 and AC 16 give wires AB and BC, and AC is skipped because A and C
     * already share a root.
     */
    private static void wireChannel(List<Connection> connections, int channel,
            List<NetworkView.Wire> wires) {
        var hops = new ArrayList<Hop>();
        for (int i = 0; i < connections.size(); i++) {
            var from = connections.get(i);
            for (int j = i + 1; j < connections.size(); j++) {
                var to = connections.get(j);
                // Skips pairs on the same endpoint, pairs where neither side is a terminal, and
                // pairs out of link range, so two non-terminal endpoints only connect through a
                // terminal.
                if (from.endpoint.id().equals(to.endpoint.id())
                        || (!from.endpoint.type().terminal() && !to.endpoint.type().terminal())
                        || !TerminalLinks.inRange(from.endpoint.pos(), to.endpoint.pos())) continue;
                hops.add(new Hop(from, to, from.endpoint.pos().distSqr(to.endpoint.pos())));
            }
        }
        // List.sort is stable, so hops of equal distance keep the node and port order built by
        // view.
        hops.sort(java.util.Comparator.comparingDouble(Hop::distance));
        var groups = new HashMap<Vertex, Vertex>();
        for (var hop : hops) {
            var from = hop.from.endpoint.id();
            var to = hop.to.endpoint.id();
            var firstGroup = root(groups, hop.from.vertex());
            var secondGroup = root(groups, hop.to.vertex());
            if (firstGroup.equals(secondGroup)) continue;
            // Both values are roots, so pointing one at the other merges the two groups without
            // forming a cycle.
            groups.put(firstGroup, secondGroup);
            wires.add(new NetworkView.Wire(from, hop.from.slot, to, hop.to.slot, channel));
        }
    }

    /**
     * Follows parent links up to the root, repointing each visited vertex at its grandparent on
     * the way so later lookups are shorter; a vertex with no entry is its own root.
     */
    private static Vertex root(Map<Vertex, Vertex> groups, Vertex id) {
        var parent = groups.get(id);
        while (parent != null) {
            var grandParent = groups.get(parent);
            if (grandParent != null) groups.put(id, grandParent);
            id = parent;
            parent = grandParent;
        }
        return id;
    }

    private record Vertex(UUID node, int slot) {
    }

    private record Connection(FrequencyEndpoint endpoint, int slot) {
        Vertex vertex() {
            return new Vertex(endpoint.id(), slot);
        }
    }

    private record Hop(Connection from, Connection to, double distance) {
    }

    private FrequencyTopology() {
    }
}
