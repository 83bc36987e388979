/*
 * Keeps, as saved data in the overworld, every access terminal entry and the doors each reader
 * opens. Readers point at a shared ReaderGroup object, so linking a door to one reader links it
 * for the whole group. The doorReaders index, from door instance to reader ids, is derived state
 * rebuilt by reindex after every change to groups or doors. doorGenerations records the latest
 * door instance per physical position, or a null tombstone after destruction, so links to older
 * instances can be recognised and dropped. Saving writes a single reader's doors on its entry and
 * each larger group once on its own; loading rebuilds entries first, then checks and applies the
 * groups.
 */
package fr.calvotia.industrialfacilities.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class AccessRegistry extends SavedData {
    /**
     * Upper bound on readers per group, checked when merging groups and when loading them.
     */
    public static final int MAX_GROUP_READERS = 64;
    /**
     * Upper bound on doors per group, checked by link and by readDoors.
     */
    public static final int MAX_DOORS = 64;

    /**
     * Record equality covers all three fields, so a door rebuilt at the same position with a new
     * instance is a different link.
     */
    public record DoorLink(String dimension, BlockPos position, UUID instance) {
    }

    /** Readers of one group share a single door set; a door linked to one opens for every member. */
    private static final class ReaderGroup {
        /**
         * Insertion ordered; loadReaderGroups uses the first member as the reference for owner and
         * dimension.
         */
        final Set<Entry> members = new LinkedHashSet<>();
        final List<DoorLink> doors = new ArrayList<>();
        /**
         * Read-only live view of doors, returned by Entry.doors so callers see changes but cannot
         * edit the list.
         */
        final List<DoorLink> view = Collections.unmodifiableList(doors);
    }

    public enum GroupResult {
        LINKED, ALREADY_LINKED, INCOMPATIBLE, TOO_MANY_READERS, TOO_FAR, DIFFERENT_DOORS
    }

    /**
     * Keyed by id in terminals; instanceId follows the terminal block entity currently at the
     * entry's position.
     */
    public static final class Entry {
        public final UUID id;
        public final UUID owner;
        public final String dimension;
        public final BlockPos position;
        UUID instanceId;
        public int level;
        public boolean keypass;
        /**
         * Each new entry starts in its own group of one; the constructor adds the entry as its
         * only member.
         */
        private ReaderGroup group = new ReaderGroup();
        Entry(UUID id, UUID owner, String dimension, BlockPos position, int level) {
            this.id = id;
            this.owner = owner;
            this.dimension = dimension;
            this.position = position.immutable();
            this.level = level;
            this.group.members.add(this);
        }

        /**
         * The same list for every member of the group.
         */
        public List<DoorLink> doors() {
            return this.group.view;
        }

        public int readerCount() {
            return this.group.members.size();
        }

        public UUID instanceId() {
            return this.instanceId;
        }
    }

    private record DoorSite(String dimension, BlockPos position) {}

    private final Map<UUID, Entry> terminals = new HashMap<>();
    private final Map<UUID, Entry> byInstance = new HashMap<>();
    /**
     * Derived from the groups' doors by reindex; never saved.
     */
    private final Map<UUID, Set<UUID>> doorReaders = new HashMap<>();
    /** Latest generation per physical door. A null value is a durable "no active door" tombstone. */
    private final Map<DoorSite, UUID> doorGenerations = new HashMap<>();

    /**
     * Stored once in the overworld's data storage for the whole server, loaded with load on first
     * use or created empty.
     */
    public static AccessRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AccessRegistry::new, AccessRegistry::load), "industrial_access");
    }

    public Entry find(UUID id) {
        return this.terminals.get(id);
    }

    Entry byInstance(UUID id) {
        return this.byInstance.get(id);
    }

    public Collection<Entry> entries() {
        return Collections.unmodifiableCollection(this.terminals.values());
    }

    /**
     * Ids in the index that no longer have an entry are skipped.
     */
    public Collection<Entry> readers(UUID door) {
        return this.doorReaders.getOrDefault(door, Set.of()).stream()
                .map(this.terminals::get).filter(Objects::nonNull).toList();
    }

    boolean hasReader(UUID door, Predicate<Entry> predicate) {
        for (UUID readerId : this.doorReaders.getOrDefault(door, Set.of())) {
            Entry reader = this.terminals.get(readerId);
            if (reader != null && predicate.test(reader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Terminals without an id or a creator are ignored. The first call fixes owner, dimension and
     * position; later calls update level and keypass flag only for the same owner, and move the
     * instance mapping only when position and dimension still match.
     */
    public void put(AccessTerminalEntity terminal) {
        if (terminal.terminalId == null || terminal.creator == null) {
            return;
        }
        Entry entry = this.terminals.get(terminal.terminalId);
        if (entry == null) {
            entry = new Entry(terminal.terminalId, terminal.creator,
                    terminal.getLevel().dimension().location().toString(), terminal.getBlockPos(), terminal.accessLevel);
            this.terminals.put(terminal.terminalId, entry);
        }
        if (entry.owner.equals(terminal.creator)) {
            entry.level = terminal.accessLevel;
            entry.keypass = terminal instanceof KeypassTerminalEntity;
            if (entry.position.equals(terminal.getBlockPos())
                    && entry.dimension.equals(terminal.getLevel().dimension().location().toString())) {
                // Removes the old instance key only if it still maps to this entry, so another
                // entry's mapping is left alone.
                if (entry.instanceId != null && !entry.instanceId.equals(terminal.instanceId)) {
                    this.byInstance.remove(entry.instanceId, entry);
                }
                entry.instanceId = terminal.instanceId;
                this.byInstance.put(entry.instanceId, entry);
            }
        }
        this.setDirty();
    }

    /**
     * Takes the reader out of its group and reindexes so its id disappears from every door's
     * reader set.
     */
    public void remove(UUID id) {
        Entry entry = this.terminals.remove(id);
        if (entry != null) {
            this.byInstance.remove(entry.instanceId, entry);
            entry.group.members.remove(entry); // Remaining members keep their doors.
            this.reindex();
            this.setDirty();
        }
    }

    /**
     * Gives the reader a new empty group; the old group and its doors stay with the other members.
     */
    public void clearLinks(UUID id) {
        Entry entry = this.terminals.get(id);
        if (entry != null) {
            entry.group.members.remove(entry); // Unlink only this reader from its group.
            entry.group = new ReaderGroup();
            entry.group.members.add(entry);
            this.reindex();
            this.setDirty();
        }
    }

    public boolean allReadersInRange(Entry reader, DoorLink door) {
        return reader.group.members.stream().allMatch(member -> inRange(member, door));
    }

    /**
     * A door in another dimension is always out of range.
     */
    private static boolean inRange(Entry reader, DoorLink door) {
        return reader.dimension.equals(door.dimension()) && TerminalLinks.inRange(reader.position, door.position());
    }

    /** Every pair of readers must be within range of each other. */
    private static boolean nearby(Set<Entry> members) {
        for (Entry first : members) {
            for (Entry second : members) {
                if (!TerminalLinks.inRange(first.position, second.position)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a new group object and points every member at it, so the members leave whatever
     * groups they had before.
     */
    private static void assignGroup(Set<Entry> members, List<DoorLink> doors) {
        ReaderGroup group = new ReaderGroup();
        group.members.addAll(members);
        group.doors.addAll(doors);
        for (Entry reader : members) {
            reader.group = group;
        }
    }

    /**
     * Checks entries, owner and dimension, then same group, size, door sets and range, in that
     * order, and changes nothing unless all pass.
     */
    public GroupResult groupReaders(UUID firstId, UUID secondId) {
        Entry first = this.terminals.get(firstId);
        Entry second = this.terminals.get(secondId);
        if (first == null || second == null || !first.owner.equals(second.owner)
                || !first.dimension.equals(second.dimension)) {
            return GroupResult.INCOMPATIBLE;
        }
        if (first.group == second.group) {
            return GroupResult.ALREADY_LINKED;
        }
        // Counts the union of both groups; groups of 40 and 30 readers give 70, above 64, so
        // TOO_MANY_READERS.
        Set<Entry> merged = new LinkedHashSet<>(first.group.members);
        merged.addAll(second.group.members);
        if (merged.size() > MAX_GROUP_READERS) {
            return GroupResult.TOO_MANY_READERS;
        }
        // Both sides must have the same door set, unless one of them has none.
        List<DoorLink> firstDoors = first.doors();
        List<DoorLink> secondDoors = second.doors();
        // Compared as sets, so order and repeated entries do not matter.
        if (!firstDoors.isEmpty() && !secondDoors.isEmpty()
                && !new HashSet<>(firstDoors).equals(new HashSet<>(secondDoors))) {
            return GroupResult.DIFFERENT_DOORS;
        }
        // If both sides are empty the merged group has no doors.
        List<DoorLink> doors = firstDoors.isEmpty() ? secondDoors : firstDoors;
        // Every reader must be near every other reader and in range of every door the merged group
        // will keep.
        if (!nearby(merged) || merged.stream().anyMatch(reader -> !allDoorsInRange(reader, doors))) {
            return GroupResult.TOO_FAR;
        }
        assignGroup(merged, doors);
        this.reindex();
        this.setDirty();
        return GroupResult.LINKED;
    }

    private static boolean allDoorsInRange(Entry reader, List<DoorLink> doors) {
        return doors.stream().allMatch(door -> inRange(reader, door));
    }

    /**
     * Returns false for an unknown reader, a door already in the group, or a group already at
     * MAX_DOORS.
     */
    public boolean link(UUID readerId, DoorLink door) {
        Entry reader = this.terminals.get(readerId);
        if (reader == null || reader.doors().contains(door) || reader.doors().size() >= MAX_DOORS) {
            return false;
        }
        // Group semantics: every reader in the group opens the new door too.
        reader.group.doors.add(door);
        this.reindex();
        this.setDirty();
        return true;
    }

    /**
     * Untracked positions are never obsolete. For a tracked position any generation other than the
     * stored one is obsolete, and after a null tombstone every non-null generation is.
     */
    public boolean obsoleteDoorLink(String dimension, BlockPos position, UUID generation) {
        DoorSite site = new DoorSite(dimension, position);
        return this.doorGenerations.containsKey(site)
                && !Objects.equals(this.doorGenerations.get(site), generation);
    }

    /** Removes exactly this door from the whole reader group, leaving all other doors intact. */
    List<Entry> unlinkDoor(Entry reader, DoorLink door) {
        if (!reader.group.doors.remove(door)) {
            return List.of();
        }
        this.reindex();
        this.setDirty();
        return List.copyOf(reader.group.members);
    }

    /**
     * Records the latest generation for a physical door position and drops links to other
     * generations at that position.
     */
    public void registerDoor(String dimension, BlockPos position, UUID generation) {
        this.doorGenerations.put(new DoorSite(dimension, position.immutable()), generation);
        this.removeDoorLinks(door -> door.dimension().equals(dimension)
                && door.position().equals(position) && !door.instance().equals(generation));
        this.setDirty();
    }

    /** A destroyed door invalidates every reference to that generation or physical position. */
    public Set<Entry> invalidateDoor(String dimension, BlockPos position, UUID generation) {
        this.doorGenerations.put(new DoorSite(dimension, position.immutable()), null);
        Set<Entry> affected = this.removeDoorLinks(door -> door.instance().equals(generation)
                || door.dimension().equals(dimension) && door.position().equals(position));
        this.setDirty();
        return affected;
    }

    /**
     * Reindexes only when some group lost a door; marking the data dirty is left to the callers.
     */
    private Set<Entry> removeDoorLinks(Predicate<DoorLink> predicate) {
        Set<Entry> affected = new HashSet<>();
        for (ReaderGroup group : this.groups()) {
            if (group.doors.removeIf(predicate)) {
                affected.addAll(group.members);
            }
        }
        if (!affected.isEmpty()) {
            this.reindex();
        }
        return affected;
    }

    /**
     * Collects each distinct group once; ReaderGroup keeps Object equality, so the set compares by
     * identity.
     */
    private Set<ReaderGroup> groups() {
        Set<ReaderGroup> groups = new HashSet<>();
        for (Entry entry : this.terminals.values()) {
            groups.add(entry.group);
        }
        return groups;
    }

    /**
     * Rebuilds the whole index from scratch, adding each reader id under each door of its group.
     */
    private void reindex() {
        this.doorReaders.clear();
        for (Entry reader : this.terminals.values()) {
            for (DoorLink door : reader.doors()) { // Shared per group: same group, same doors.
                this.doorReaders.computeIfAbsent(door.instance(), ignored -> new HashSet<>()).add(reader.id);
            }
        }
    }

    private static ListTag writeDoors(List<DoorLink> doors) {
        ListTag list = new ListTag();
        for (DoorLink door : doors) {
            CompoundTag doorTag = new CompoundTag();
            doorTag.putString("Dimension", door.dimension());
            doorTag.putLong("Position", door.position().asLong());
            doorTag.putUUID("Instance", door.instance());
            list.add(doorTag);
        }
        return list;
    }

    /**
     * Skips doors without an Instance, collapses duplicates and stops at MAX_DOORS; a missing
     * Doors list gives no doors.
     */
    private static List<DoorLink> readDoors(CompoundTag container) {
        Set<DoorLink> doors = new LinkedHashSet<>();
        for (Tag raw : container.getList("Doors", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            if (doors.size() >= MAX_DOORS) {
                break;
            }
            if (tag.hasUUID("Instance")) {
                doors.add(new DoorLink(tag.getString("Dimension"),
                        BlockPos.of(tag.getLong("Position")), tag.getUUID("Instance")));
            }
        }
        return List.copyOf(doors);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Terminals", this.saveTerminals());
        tag.put("ReaderGroups", this.saveReaderGroups());
        tag.put("DoorGenerations", this.saveDoorGenerations());
        return tag;
    }

    private ListTag saveTerminals() {
        ListTag terminals = new ListTag();
        for (Entry entry : this.terminals.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", entry.id);
            if (entry.instanceId != null) tag.putUUID("Instance", entry.instanceId);
            tag.putUUID("Owner", entry.owner);
            tag.putString("Dimension", entry.dimension);
            tag.putLong("Position", entry.position.asLong());
            tag.putInt("Level", entry.level);
            if (entry.keypass) tag.putBoolean("Keypass", true);
            // A grouped reader's doors are written once with its group, not on each member.
            if (entry.readerCount() == 1) { // Grouped readers emit ReaderGroups below instead.
                tag.put("Doors", writeDoors(entry.doors()));
            }
            terminals.add(tag);
        }
        return terminals;
    }

    private ListTag saveReaderGroups() {
        ListTag groups = new ListTag();
        for (ReaderGroup group : this.groups()) {
            // Groups of one are already covered by their entry's Doors list.
            if (group.members.size() <= 1) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            ListTag members = new ListTag();
            for (Entry member : group.members) {
                CompoundTag ref = new CompoundTag();
                ref.putUUID("Id", member.id);
                members.add(ref);
            }
            tag.put("Readers", members);
            tag.put("Doors", writeDoors(group.doors));
            groups.add(tag);
        }
        return groups;
    }

    private ListTag saveDoorGenerations() {
        ListTag tombstones = new ListTag();
        this.doorGenerations.forEach((site, generation) -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", site.dimension());
            tag.putLong("Position", site.position().asLong());
            // A tombstone is written without Instance, which loadDoorGenerations reads back as
            // null.
            if (generation != null) {
                tag.putUUID("Instance", generation);
            }
            tombstones.add(tag);
        });
        return tombstones;
    }

    /**
     * Terminals must load before groups, since groups look members up by id; reindex runs last
     * over the final groups.
     */
    public static AccessRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        AccessRegistry registry = new AccessRegistry();
        registry.loadTerminals(tag.getList("Terminals", Tag.TAG_COMPOUND));
        registry.loadReaderGroups(tag.getList("ReaderGroups", Tag.TAG_COMPOUND));
        registry.loadDoorGenerations(tag.getList("DoorGenerations", Tag.TAG_COMPOUND));
        registry.reindex();
        return registry;
    }

    private void loadTerminals(ListTag list) {
        for (Tag raw : list) {
            CompoundTag tag = (CompoundTag) raw;
            if (!tag.hasUUID("Id") || !tag.hasUUID("Owner")) continue;
            Entry entry = new Entry(tag.getUUID("Id"), tag.getUUID("Owner"), tag.getString("Dimension"),
                    BlockPos.of(tag.getLong("Position")), Math.clamp(tag.getInt("Level"), 1, 5));
            entry.keypass = tag.getBoolean("Keypass");
            if (tag.hasUUID("Instance")) {
                entry.instanceId = tag.getUUID("Instance");
                this.byInstance.put(entry.instanceId, entry);
            }
            // Grouped readers were saved without Doors, so they start here with an empty door
            // list.
            entry.group.doors.addAll(readDoors(tag));
            this.terminals.put(entry.id, entry);
        }
    }

    private void loadReaderGroups(ListTag groups) {
        // Drop malformed/corrupted groups wholesale: the per-reader doors from loadTerminals stand.
        for (Tag raw : groups) {
            CompoundTag tag = (CompoundTag) raw;
            ListTag members = tag.getList("Readers", Tag.TAG_COMPOUND);
            if (members.size() < 2 || members.size() > MAX_GROUP_READERS) {
                continue;
            }
            Set<Entry> group = new LinkedHashSet<>();
            for (Tag refRaw : members) {
                CompoundTag ref = (CompoundTag) refRaw;
                Entry member = ref.hasUUID("Id") ? this.find(ref.getUUID("Id")) : null;
                // Only readers still alone and without doors are accepted, so a reader cannot join
                // two groups or bring its own doors.
                if (member != null && member.readerCount() == 1 && member.doors().isEmpty()) {
                    group.add(member);
                }
            }
            // One unresolved or repeated id is enough to drop the group; for three listed readers
            // where one id is gone, 2 differs from 3 and the other two stay ungrouped.
            if (group.size() != members.size() || !nearby(group)) {
                continue;
            }
            Entry anchor = group.iterator().next();
            List<DoorLink> doors = readDoors(tag);
            // Every member must share the first member's owner and dimension and be in range of
            // every saved door.
            if (group.stream().anyMatch(member -> !member.owner.equals(anchor.owner)
                    || !member.dimension.equals(anchor.dimension) || !allDoorsInRange(member, doors))) {
                continue;
            }
            assignGroup(group, doors);
        }
    }

    private void loadDoorGenerations(ListTag list) {
        for (Tag raw : list) {
            CompoundTag tag = (CompoundTag) raw;
            DoorSite site = new DoorSite(tag.getString("Dimension"), BlockPos.of(tag.getLong("Position")));
            // A missing Instance becomes the null tombstone for that position.
            UUID generation = tag.hasUUID("Instance") ? tag.getUUID("Instance") : null;
            this.doorGenerations.put(site, generation);
        }
    }
}
