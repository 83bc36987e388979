/*
 * Keeps, for one level, each device's chip inventory and answers which devices can reach which by
 * sharing frequencies. Every inventory change re-reads the chips into per-device sets and the
 * byFrequency index, then calls updated, which clears cached routes, marks the data dirty and
 * notifies automation outputs and terminal control. Queries run a breadth-first search from a
 * device over shared chips, passing onward only through terminals holding two or more chips, and
 * cache the result per device and flow until the game tick changes. Menus obtain inventories
 * through open and close, which count users, and the non-empty inventories plus migrated ids are
 * written by save and rebuilt by load.
 */
package fr.calvotia.industrialfacilities.frequency;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalControlData;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.security.AutomationOutputs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** Communication graph for one level, rebuilt from the frequency chips stored in each device. */
public final class FrequencyNetwork extends SavedData {
    /**
     * Sorting by id gives a stable order for peer lists and for each frequency's member set, so
     * traversal and results do not depend on hash order.
     */
    private static final Comparator<FrequencyEndpoint> ORDER =
            Comparator.comparing(FrequencyEndpoint::id);

    /**
     * The two-argument constructor defaults the mode to BOTH.
     */
    public record Port(int slot, FrequencyChip frequency, FrequencyChip.Mode mode) {
        public Port(int slot, FrequencyChip frequency) {
            this(slot, frequency, FrequencyChip.Mode.BOTH);
        }
    }

    /** Directed traversal. Sending follows the sender's transmitters and the receiver's receivers. */
    private enum Flow { SEND, RECEIVE, VISIBLE }
    /**
     * Cache key: the same device gets separate cached results for SEND, RECEIVE and VISIBLE.
     */
    private record RouteKey(UUID id, Flow flow) {}
    /**
     * peers is sorted and excludes the source; each path map sends every reached id to the id it
     * was reached from, and the source maps to itself.
     */
    private record Reach(List<FrequencyEndpoint> peers, Map<UUID, UUID> publicPaths,
                         Map<UUID, UUID> ownPaths) {
        static final Reach EMPTY = new Reach(List.of(), Map.of(), Map.of());
    }

    /**
     * frequencies holds each distinct permitted chip once in slot order; sending and receiving are
     * its subsets by mode; observed makes sure the change listener is attached only once.
     */
    private static final class Device {
        final FrequencyEndpoint endpoint;
        final SimpleContainer inventory;
        final Set<FrequencyChip> frequencies = new LinkedHashSet<>();
        final Set<FrequencyChip> sending = new HashSet<>();
        final Set<FrequencyChip> receiving = new HashSet<>();
        boolean observed;

        Device(FrequencyEndpoint endpoint) {
            this.endpoint = endpoint;
            inventory = new SimpleContainer(endpoint.slots());
        }
    }

    private final Map<UUID, Device> devices = new LinkedHashMap<>();
    /**
     * Each member set is a TreeSet ordered by endpoint id; unindex drops a chip's entry once its
     * set empties, so every key has at least one device.
     */
    private final Map<FrequencyChip, Set<Device>> byFrequency = new HashMap<>();
    // Devices already covered by frequency routing. The legacy fallback disappears once opted in.
    private final Set<UUID> migrated = new HashSet<>();
    // Number of open menus per device.
    private final Map<UUID, Integer> users = new HashMap<>();
    private final Map<RouteKey, Reach> routes = new HashMap<>();
    /**
     * Routes are only valid for this game tick; the minimum value guarantees the first query
     * clears the map.
     */
    private long routeTick = Long.MIN_VALUE;

    /**
     * Returns the level's stored instance, creating an empty one or loading it from the saved tag
     * the first time.
     */
    public static FrequencyNetwork get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                FrequencyNetwork::new, FrequencyNetwork::load), "industrial_frequencies");
    }

    /**
     * Chips that do not permit the owner are never indexed, so a device holding only such chips
     * counts as not installed.
     */
    public boolean installed(UUID id) {
        return devices.containsKey(id) && !devices.get(id).frequencies.isEmpty();
    }

    /**
     * Only terminals with at least two distinct chips forward traffic; other devices can be
     * reached but are never searched from.
     */
    public boolean relay(UUID id) {
        Device device = devices.get(id);
        return device != null && device.endpoint.type().terminal() && device.frequencies.size() > 1;
    }

    public boolean migrated(UUID id) {
        return migrated.contains(id);
    }

    /**
     * True only while neither device has joined frequency routing.
     */
    public boolean legacy(UUID source, UUID target) {
        return !migrated.contains(source) && !migrated.contains(target);
    }

    /**
     * Devices this one can send to; senders gives the reverse, devices that can send to it, by
     * walking receive chips and requiring the neighbour to send.
     */
    public List<FrequencyEndpoint> peers(ServerLevel level, UUID id) {
        return reach(level, id, Flow.SEND).peers;
    }
    public List<FrequencyEndpoint> senders(ServerLevel level, UUID id) {
        return reach(level, id, Flow.RECEIVE).peers;
    }
    public List<FrequencyEndpoint> visiblePeers(ServerLevel level, UUID id) {
        return reach(level, id, Flow.VISIBLE).peers;
    }
    public boolean visible(ServerLevel level, UUID source, UUID target) {
        Reach reach = reach(level, source, Flow.VISIBLE);
        // A device is never visible to itself, even though its own id is a key in both path maps.
        return !Objects.equals(source, target)
                && (reach.publicPaths.containsKey(target) || reach.ownPaths.containsKey(target));
    }

    /**
     * Uninstalled devices get the shared empty result without touching the cache; otherwise the
     * cache is cleared on the first query of each new tick.
     */
    private Reach reach(ServerLevel level, UUID id, Flow flow) {
        if (!installed(id)) return Reach.EMPTY;
        if (routeTick != level.getGameTime()) {
            routes.clear();
            routeTick = level.getGameTime();
        }
        return routes.computeIfAbsent(new RouteKey(id, flow), ignored ->
                reachable(level, devices.get(id), flow));
    }

    private Reach reachable(ServerLevel level, Device source, Flow flow) {
        // Shared by both passes so each device's online check runs at most once per computed
        // Reach.
        Map<Device, Boolean> valid = new HashMap<>();
        if (!valid(level, source)) return Reach.EMPTY;
        // Public pass uses only chips without an issuer; the own pass uses all chips but only
        // reaches devices with the source's owner.
        Map<UUID, UUID> publicPaths = collectReachable(level, source, false, valid, flow);
        Map<UUID, UUID> ownPaths = collectReachable(level, source, true, valid, flow);
        HashSet<UUID> matches = new HashSet<>(publicPaths.keySet());
        matches.addAll(ownPaths.keySet());
        // The source is its own predecessor in both maps, so it is removed from the peer list
        // here.
        matches.remove(source.endpoint.id());
        return new Reach(matches.stream().map(id -> devices.get(id).endpoint)
                .sorted(ORDER).toList(), publicPaths, ownPaths);
    }

    /**
     * Breadth-first, so each reached device is recorded with a route of the fewest hops from the
     * source.
     */
    private Map<UUID, UUID> collectReachable(ServerLevel level, Device source, boolean ownNetwork,
            Map<Device, Boolean> valid, Flow flow) {
        Map<UUID, UUID> previous = new HashMap<>();
        Deque<Device> pending = new ArrayDeque<>();
        previous.put(source.endpoint.id(), source.endpoint.id());
        pending.add(source);

        while (!pending.isEmpty()) {
            Device relay = pending.removeFirst();
            Set<FrequencyChip> outgoing = flow == Flow.VISIBLE ? relay.frequencies
                    : flow == Flow.SEND ? relay.sending : relay.receiving;
            // A console or display source starts only from its receive chips in the visible flow;
            // relays further along still use all their chips.
            if (flow == Flow.VISIBLE && relay == source && (source.endpoint.type()
                    == FrequencyEndpoint.Type.CONSOLE || source.endpoint.type()
                    == FrequencyEndpoint.Type.DISPLAY)) outgoing = source.receiving;

            for (FrequencyChip frequency : outgoing) {
                if (!ownNetwork && frequency.issuer() != null) continue;

                for (Device other : byFrequency.get(frequency)) {
                    // A neighbour is skipped if already reached, owned by someone else in the own
                    // pass, not receiving (SEND) or not sending (RECEIVE) on this chip, out of
                    // range of the current relay rather than the source, or loaded but offline.
                    if (previous.containsKey(other.endpoint.id())
                            || ownNetwork && !Objects.equals(source.endpoint.owner(),
                                    other.endpoint.owner())
                            || flow == Flow.SEND && !other.receiving.contains(frequency)
                            || flow == Flow.RECEIVE && !other.sending.contains(frequency)
                            || !TerminalLinks.inRange(relay.endpoint.pos(), other.endpoint.pos())
                            || !valid.computeIfAbsent(other, device -> valid(level, device))) {
                        continue;
                    }
                    // Records the predecessor before deciding whether to expand, so non-relay
                    // devices are reachable end points only.
                    previous.put(other.endpoint.id(), relay.endpoint.id());
                    if (relay(other.endpoint.id())) pending.addLast(other);
                }
            }
        }
        return previous;
    }

    /** Route used by a sender, so receive chips never create a send path. Empty when impossible. */
    public List<FrequencyEndpoint> path(ServerLevel level, UUID source, UUID target) {
        return path(level, source, target, Flow.SEND);
    }
    public List<FrequencyEndpoint> visualPath(ServerLevel level, UUID source, UUID target) {
        return path(level, source, target, Flow.VISIBLE);
    }

    /**
     * The owned route wins only when the shared one is missing or strictly longer; on a tie, such
     * as three hops each, the shared route is returned.
     */
    private List<FrequencyEndpoint> path(ServerLevel level, UUID source, UUID target, Flow flow) {
        if (Objects.equals(source, target) || !installed(target)) return List.of();

        Reach reach = reach(level, source, flow);
        List<FrequencyEndpoint> shared = path(source, target, reach.publicPaths);
        List<FrequencyEndpoint> owned = path(source, target, reach.ownPaths);
        return !owned.isEmpty() && (shared.isEmpty() || shared.size() > owned.size())
                ? owned : shared;
    }

    /**
     * Walks predecessors back from the target; with previous {A:A, B:A, C:B} and target C it
     * collects C, B, then A and returns A, B, C.
     */
    private List<FrequencyEndpoint> path(UUID source, UUID target, Map<UUID, UUID> previous) {
        if (!previous.containsKey(target)) return List.of();

        List<FrequencyEndpoint> path = new ArrayList<>();
        for (UUID step = target; !step.equals(source); step = previous.get(step)) {
            path.add(devices.get(step).endpoint);
        }
        path.add(devices.get(source).endpoint);
        return path.reversed();
    }

    /**
     * Devices whose position is not loaded are assumed valid; only loaded ones must report online.
     */
    private static boolean valid(ServerLevel level, Device device) {
        return !TerminalLinks.loaded(level, device.endpoint.pos())
                || device.endpoint.online(level);
    }

    /**
     * Lists indexed chips issued to the given owner; owner must be non-null since equals is called
     * on it.
     */
    List<FrequencyChip> privateFrequencies(UUID owner) {
        return byFrequency.keySet().stream().filter(chip -> owner.equals(chip.issuer())).toList();
    }

    public FrequencyEndpoint endpoint(UUID id) {
        Device device = devices.get(id);
        return device == null ? null : device.endpoint;
    }

    /**
     * One port per slot whose chip is indexed, so the same chip in two slots gives two ports; the
     * returned list is immutable.
     */
    public List<Port> ports(UUID id) {
        Device device = devices.get(id);
        if (device == null) return List.of();

        List<Port> ports = new ArrayList<>();
        for (int slot = 0; slot < device.inventory.getContainerSize(); slot++) {
            FrequencyChip chip = FrequencyChip.read(device.inventory.getItem(slot));
            if (chip != null && device.frequencies.contains(chip)) {
                ports.add(new Port(slot, chip, FrequencyChip.mode(device.inventory.getItem(slot))));
            }
        }
        return List.copyOf(ports);
    }

    /**
     * Same test as a non-empty send path, without building the route.
     */
    public boolean connected(ServerLevel level, UUID source, UUID target) {
        if (Objects.equals(source, target) || !installed(target)) return false;
        Reach reach = reach(level, source, Flow.SEND);
        return reach.publicPaths.containsKey(target) || reach.ownPaths.containsKey(target);
    }

    /**
     * Creates the device on first use; its listener reindexes on every container change through
     * changed.
     */
    private SimpleContainer inventory(ServerLevel level, FrequencyEndpoint endpoint) {
        Device device = devices.computeIfAbsent(endpoint.id(), id -> new Device(endpoint));
        if (!device.observed) {
            device.inventory.addListener(container -> changed(level, device));
            device.observed = true;
        }
        return device.inventory;
    }

    /**
     * An empty inventory of the live device is dropped when the last open menu closes; otherwise
     * the count is decremented and its entry removed when it would reach zero.
     */
    void close(FrequencyEndpoint endpoint, SimpleContainer inventory) {
        Device device = devices.get(endpoint.id());
        // An empty device is released once its last menu closes.
        if (device != null && device.inventory == inventory && inventory.isEmpty()) {
            if (users.merge(endpoint.id(), -1, Integer::sum) <= 0) {
                users.remove(endpoint.id());
                devices.remove(endpoint.id());
            }
        } else users.computeIfPresent(endpoint.id(), (id, count) ->
                count <= 1 ? null : count - 1);
    }

    SimpleContainer open(ServerLevel level, FrequencyEndpoint endpoint) {
        // Counts the user before the inventory exists, so close can balance it later.
        users.merge(endpoint.id(), 1, Integer::sum);
        return inventory(level, endpoint);
    }

    /**
     * Does nothing unless the id had a device or a migrated entry; chips are dropped at the
     * block's centre.
     */
    public static void remove(ServerLevel level, UUID id, BlockPos dropAt) {
        if (id == null) return;
        FrequencyNetwork network = get(level);
        Device device = network.devices.remove(id);
        if (device == null && !network.migrated.remove(id)) { return; }
        network.migrated.remove(id);
        network.users.remove(id);
        if (device != null) {
            network.unindex(device);
            for (int slot = 0; slot < device.inventory.getContainerSize(); slot++) {
                // The device is already out of the map, so changed ignores this container; updated
                // below performs the refresh instead.
                ItemStack stack = device.inventory.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, dropAt.getX() + 0.5, dropAt.getY() + 0.5,
                            dropAt.getZ() + 0.5, stack);
                }
            }
        }
        network.updated(level);
    }

    private void changed(ServerLevel level, Device device) {
        // Ignores containers of devices that were removed or replaced.
        if (devices.get(device.endpoint.id()) != device) return;
        unindex(device);
        index(device);
        if (!device.frequencies.isEmpty()) {
            // Once a device has held a chip it stays migrated even if emptied; only remove clears
            // it.
            migrated.add(device.endpoint.id());
            // Readers joining the frequency network make sure their terminal has a code.
            if (device.endpoint.type().reader()) {
                AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level,
                        device.endpoint.pos());
                if (terminal != null) terminal.ensureCode();
            }
        }
        updated(level);
    }

    private void updated(ServerLevel level) {
        routes.clear();
        setDirty();
        AutomationOutputs.frequencyChanged(level);
        TerminalControlData.get(level).frequencyChanged(level);
    }

    /**
     * Leaves the device with empty chip sets; index must run afterwards to restore them.
     */
    private void unindex(Device device) {
        for (FrequencyChip chip : device.frequencies) {
            Set<Device> members = byFrequency.get(chip);
            if (members != null && members.remove(device) && members.isEmpty()) byFrequency.remove(chip);
        }
        device.frequencies.clear();
        device.sending.clear();
        device.receiving.clear();
    }

    private void index(Device device) {
        for (int i = 0; i < device.inventory.getContainerSize(); i++) {
            FrequencyChip chip = FrequencyChip.read(device.inventory.getItem(i));
            if (chip == null || !chip.permits(device.endpoint.owner())) continue;

            // A chip present in several slots is indexed once, but its modes are merged, so a
            // send-only slot plus a receive-only slot make it both.
            if (device.frequencies.add(chip)) {
                byFrequency.computeIfAbsent(chip,
                        key -> new TreeSet<>(Comparator.comparing(member -> member.endpoint, ORDER)))
                        .add(device);
            }
            FrequencyChip.Mode mode = FrequencyChip.mode(device.inventory.getItem(i));
            if (mode.sends()) device.sending.add(chip);
            if (mode.receives()) device.receiving.add(chip);
        }
    }

    /**
     * Devices with empty inventories are not written; position is stored as a packed long and the
     * type by enum name.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag rows = new ListTag();
        for (Device device : devices.values()) {
            if (device.inventory.isEmpty()) continue;
            FrequencyEndpoint endpoint = device.endpoint;
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", endpoint.id());
            row.putUUID("Owner", endpoint.owner());
            row.putLong("Pos", endpoint.pos().asLong());
            row.putString("Kind", endpoint.type().name());

            ListTag items = new ListTag();
            for (int i = 0; i < device.inventory.getContainerSize(); i++) {
                ItemStack stack = device.inventory.getItem(i);
                if (stack.isEmpty()) continue;
                CompoundTag item = new CompoundTag();
                item.putInt("Slot", i);
                item.put("Stack", stack.save(provider));
                items.add(item);
            }
            row.put("Chips", items);
            rows.add(row);
        }
        tag.put("Devices", rows);
        ListTag old = new ListTag();
        for (UUID id : migrated) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", id);
            old.add(row);
        }
        tag.put("Migrated", old);
        return tag;
    }

    /**
     * Rows lacking an id or owner, with an unknown type, or left with no chips after slot bounds
     * are checked are skipped; every loaded device counts as migrated.
     */
    static FrequencyNetwork load(CompoundTag tag, HolderLookup.Provider provider) {
        FrequencyNetwork network = new FrequencyNetwork();
        for (Tag item : tag.getList("Devices", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) item;
            if (!row.hasUUID("Id") || !row.hasUUID("Owner")) continue;

            FrequencyEndpoint.Type type;
            try {
                type = FrequencyEndpoint.Type.valueOf(row.getString("Kind"));
            } catch (IllegalArgumentException exception) {
                continue;
            }
            FrequencyEndpoint endpoint = new FrequencyEndpoint(row.getUUID("Id"), type,
                    BlockPos.of(row.getLong("Pos")), row.getUUID("Owner"));
            Device device = new Device(endpoint);
            for (Tag saved : row.getList("Chips", Tag.TAG_COMPOUND)) {
                CompoundTag chip = (CompoundTag) saved;
                int slot = chip.getInt("Slot");
                if (slot >= 0 && slot < endpoint.slots()) {
                    device.inventory.setItem(slot, ItemStack.parseOptional(provider,
                            chip.getCompound("Stack")));
                }
            }
            if (device.inventory.isEmpty()) continue;

            network.devices.put(endpoint.id(), device);
            // Loaded devices are indexed without a listener; inventory attaches one when the
            // device is first opened.
            network.index(device);
            network.migrated.add(endpoint.id());
        }
        for (Tag item : tag.getList("Migrated", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) item;
            if (row.hasUUID("Id")) network.migrated.add(row.getUUID("Id"));
        }
        return network;
    }
}
