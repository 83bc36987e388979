/*
 * Keeps, in a single saved-data instance in the overworld, the link between each keypass reader
 * and its one manager terminal, the salted SHA-256 digest of the reader's six-digit PIN, and
 * optional display names for readers. link, rename and edit first check the player's reach, the
 * devices and ownership, then change bindings and call setDirty so save writes them. readers
 * merges a manager's direct bindings with readers reached over the frequency network. verify is
 * what a reader calls to check an entered PIN. load re-applies the same range, uniqueness and
 * per-manager limits to what it reads back.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists state 1 ↔ N, PINs stored with per-binding salt, and their custom reader names. */
public final class KeypassData extends SavedData {
    public static final int PIN_LENGTH = 6;
    /**
     * Per-manager cap, enforced both in link and when loading.
     */
    public static final int MAX_READERS = 64;
    public static final int MAX_READER_NAME = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Binding summary; PIN remains strictly on server. */
    public record Reader(UUID id, BlockPos position, boolean configured, String name) {}

    /**
     * UNSET covers every reason the reader cannot check a PIN (no binding, wrong site or
     * dimension, no PIN stored, manager no longer matching); DENIED means only that the PIN's
     * digest did not match.
     */
    enum Verification { UNSET, DENIED, OK }

    /**
     * Both the id and the position must match in belongs and verify, so a terminal with the same
     * id at another position is not treated as the bound site.
     */
    private record Site(UUID id, BlockPos pos) {}

    private static final class Binding {
        final Site reader, manager;
        final UUID owner;
        final String dimension;
        /**
         * Empty arrays mean no PIN is set; configured() accepts only a 16-byte salt paired with a
         * 32-byte SHA-256 digest.
         */
        byte[] salt = new byte[0];
        byte[] digest = new byte[0];

        Binding(Site reader, Site manager, UUID owner, String dimension) {
            this.reader = reader;
            this.manager = manager;
            this.owner = owner;
            this.dimension = dimension;
        }

        boolean configured() {
            return salt.length == 16 && digest.length == 32;
        }
    }

    /**
     * Keyed by reader instance id, so a reader has at most one binding; insertion order is kept,
     * so readers lists direct bindings in the order they were linked.
     */
    private final Map<UUID, Binding> bindings = new LinkedHashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    public static KeypassData get(ServerLevel level) {
        // Always stored in the overworld's data storage, so terminals in every dimension share
        // this one instance, and the dimension string in each binding keeps them apart.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(KeypassData::new, KeypassData::load), "industrial_keypass");
    }

    private static String dimension(KeypassTerminalEntity terminal) {
        return terminal.getLevel().dimension().location().toString();
    }

    private static Site site(KeypassTerminalEntity terminal) {
        return new Site(terminal.instanceId, terminal.getBlockPos().immutable());
    }

    public static boolean validPin(String pin) {
        // For example "012345" passes, while "12345", "12345a" and null fail.
        return pin != null && pin.length() == PIN_LENGTH && pin.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /** Empty string = clear custom name. Returns null for invalid input. */
    public static String cleanReaderName(String name) {
        // The length limit is checked on the raw input before AccessBadges.cleanName runs, and a
        // null result means the name is rejected.
        return name == null || name.length() > MAX_READER_NAME ? null : AccessBadges.cleanName(name);
    }

    /**
     * The salt is fed in before the PIN's ASCII bytes, so the same PIN under two different salts
     * gives two different digests.
     */
    private static byte[] digest(byte[] salt, String pin) {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(salt);
            return hash.digest(pin.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation must provide SHA-256, so this wraps a checked exception
            // that should not occur.
            throw new IllegalStateException(e);
        }
    }

    public static boolean validDevice(ServerPlayer player, KeypassTerminalEntity terminal) {
        // The player must be alive, not spectating and in the terminal's level; the terminal's
        // chunk must be loaded, and the terminal must still be the entity that resolves at its
        // position.
        return player.isAlive() && !player.isSpectator() && player.level() == terminal.getLevel()
                && !terminal.isRemoved() && TerminalLinks.loaded(player.serverLevel(), terminal.getBlockPos())
                && AccessTerminalEntity.resolve(player.level(), terminal.getBlockPos()) == terminal;
    }

    private boolean belongs(Binding b, KeypassTerminalEntity manager) {
        // A binding belongs to a manager only if it names that manager's id and position, the
        // manager's creator as owner, and the manager's dimension.
        return manager.manager() && b.manager.equals(site(manager))
                && b.owner.equals(manager.creator) && b.dimension.equals(dimension(manager));
    }

    public String link(ServerPlayer player, KeypassTerminalEntity manager, KeypassTerminalEntity reader) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the reader's centre
        // and must own both terminals.
        if (!manager.manager() || reader.manager() || !validDevice(player, manager)
                || !validDevice(player, reader) || !manager.isOwner(player) || !reader.isOwner(player)
                || player.distanceToSqr(reader.getBlockPos().getCenter()) > 64.0
                || !TerminalLinks.inRange(manager.getBlockPos(), reader.getBlockPos())) {
            return "link_denied";
        }
        Binding existing = bindings.get(reader.instanceId);
        if (existing != null) {
            // An already-bound reader is never re-pointed here; its current manager must unlink it
            // through edit first.
            return belongs(existing, manager) ? "already_linked" : "other_manager";
        }
        // Counts only this manager's bindings; with 64 already stored, the 65th link is refused.
        if (bindings.values().stream().filter(b -> belongs(b, manager)).count() >= MAX_READERS) {
            return "link_limit";
        }
        reader.ensureCode();
        // The linking player is recorded as owner, having passed the isOwner check for both
        // terminals.
        bindings.put(reader.instanceId, new Binding(site(reader), site(manager), player.getUUID(), dimension(reader)));
        setDirty();
        return "linked";
    }

    // Prefers the frequency manager matching the stored binding, otherwise the first one found.
    private FrequencyEndpoint managerFor(ServerLevel level, UUID reader) {
        List<FrequencyEndpoint> managers = FrequencyNetwork.get(level).senders(level, reader).stream()
                .filter(peer -> peer.type() == FrequencyEndpoint.Type.KEYPASS_MANAGER).toList();
        Binding binding = bindings.get(reader);
        if (binding != null) {
            for (FrequencyEndpoint manager : managers) {
                if (manager.id().equals(binding.manager.id)) return manager;
            }
        }
        // Without a match for the stored binding, the first keypass-manager sender in network
        // order wins, and the result is null if none sends to this reader.
        return managers.isEmpty() ? null : managers.getFirst();
    }

    /**
     * True only when the chosen manager for the reader is the given one, so a reader that several
     * managers can reach is bound to exactly one of them.
     */
    public boolean frequencyBinding(ServerLevel level, UUID manager, UUID reader) {
        FrequencyEndpoint selected = managerFor(level, reader);
        return selected != null && selected.id().equals(manager);
    }

    public List<Reader> readers(KeypassTerminalEntity manager) {
        // Binding data lives on the server, so a client-side manager gets an empty list.
        if (!(manager.getLevel() instanceof ServerLevel level)) return List.of();
        FrequencyNetwork network = FrequencyNetwork.get(level);
        ArrayList<Reader> result = new ArrayList<>();
        for (Binding binding : bindings.values()) {
            // A direct binding is listed only while network.legacy still accepts the
            // manager–reader pair.
            if (belongs(binding, manager) && network.legacy(manager.instanceId, binding.reader.id)) {
                result.add(new Reader(binding.reader.id, binding.reader.pos, binding.configured(), readerName(binding.reader.id)));
            }
        }
        for (FrequencyEndpoint peer : network.peers(level, manager.instanceId)) {
            // Frequency peers are listed when this manager wins managerFor; they show as
            // configured only if this manager also holds a binding with a stored PIN.
            if (peer.type() == FrequencyEndpoint.Type.KEYPASS && frequencyBinding(level, manager.instanceId, peer.id())) {
                Binding binding = bindings.get(peer.id());
                result.add(new Reader(peer.id(), peer.pos(),
                        binding != null && belongs(binding, manager) && binding.configured(), readerName(peer.id())));
            }
        }
        return result;
    }

    public String readerName(KeypassTerminalEntity reader) {
        // Managers never carry a custom name, and an empty string also stands for "no custom name"
        // on readers.
        return reader.manager() ? "" : readerName(reader.instanceId);
    }

    public String readerName(UUID reader) {
        return names.getOrDefault(reader, "");
    }

    private static boolean mayManage(ServerPlayer player, KeypassTerminalEntity manager) {
        // Same 8-block reach as link, measured here to the manager instead of the reader.
        return manager.manager() && validDevice(player, manager) && manager.isOwner(player)
                && player.distanceToSqr(manager.getBlockPos().getCenter()) <= 64.0;
    }

    public String rename(ServerPlayer player, KeypassTerminalEntity manager, UUID reader, String name) {
        if (!mayManage(player, manager)) {
            return "link_denied";
        }
        // Only readers currently listed for this manager, by direct binding or by frequency, may
        // be renamed.
        if (readers(manager).stream().noneMatch(row -> row.id().equals(reader))) {
            return "not_linked";
        }
        String clean = cleanReaderName(name);
        if (clean == null) {
            return "invalid_name";
        }
        // A name that cleans to empty deletes the entry instead of storing an empty string.
        if (clean.isEmpty()) {
            names.remove(reader);
        } else {
            names.put(reader, clean);
        }
        setDirty();
        return clean.isEmpty() ? "name_cleared" : "name_saved";
    }

    /** Empty PIN revokes without breaking the physical link. Re-validates the manager first. */
    public String edit(ServerPlayer player, KeypassTerminalEntity manager, UUID reader, String pin, boolean unlink) {
        if (!mayManage(player, manager)) {
            return "link_denied";
        }
        Reader row = readers(manager).stream().filter(value -> value.id().equals(reader)).findFirst().orElse(null);
        if (row == null) {
            return "not_linked";
        }
        if (unlink) {
            // Readers reached over the frequency network cannot be unlinked here; only direct
            // bindings are removed.
            if (frequencyBinding(player.serverLevel(), manager.instanceId, reader)) return "frequency_unlink";
            bindings.remove(reader);
            setDirty();
            return "unlinked";
        }
        // An empty PIN is allowed, because it means revoke; any other value must be exactly six
        // digits.
        if (!pin.isEmpty() && !validPin(pin)) {
            return "invalid_pin";
        }
        Binding b = bindings.get(reader);
        // A frequency-linked reader may have no binding, or one belonging to another manager; a
        // fresh binding owned by this manager's creator is created so the PIN has somewhere to be
        // stored.
        if (b == null || !belongs(b, manager)) {
            b = new Binding(new Site(reader, row.position()), site(manager), manager.creator, dimension(manager));
            bindings.put(reader, b);
        }
        if (pin.isEmpty()) {
            // Both fields share one empty array, so configured() turns false and save omits Salt
            // and Digest.
            b.salt = b.digest = new byte[0];
            setDirty();
            return "revoked";
        }
        // Each save draws a new 16-byte random salt, replacing the previous salt and digest.
        b.salt = new byte[16];
        RANDOM.nextBytes(b.salt);
        b.digest = digest(b.salt, pin);
        setDirty();
        return "saved";
    }

    Verification verify(KeypassTerminalEntity reader, String pin) {
        Binding b = bindings.get(reader.instanceId);
        // Fails as UNSET if the terminal is a manager, or if it has moved, been re-created with
        // another position or changed dimension since it was bound.
        if (b == null || reader.manager() || !b.reader.equals(site(reader))
                || !b.dimension.equals(dimension(reader)) || !b.configured()) {
            return Verification.UNSET;
        }
        ServerLevel level = (ServerLevel) reader.getLevel();
        // A direct binding stays valid only while the reader's creator still matches the binding
        // owner; a frequency binding stays valid only while this manager is still the one
        // managerFor picks.
        if (FrequencyNetwork.get(level).legacy(b.manager.id, reader.instanceId)) {
            if (!b.owner.equals(reader.creator)) return Verification.UNSET;
        } else if (!frequencyBinding(level, b.manager.id, reader.instanceId)) return Verification.UNSET;
        // MessageDigest.isEqual compares the digests without stopping at the first differing byte.
        return MessageDigest.isEqual(b.digest, digest(b.salt, pin)) ? Verification.OK : Verification.DENIED;
    }

    public void removeDevice(UUID id) {
        boolean named = names.remove(id) != null;
        // Matches on either end, so removing a manager drops the bindings of all its readers;
        // setDirty runs only if something was actually removed.
        if (bindings.values().removeIf(b -> b.reader.id.equals(id) || b.manager.id.equals(id)) || named) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag rows = new ListTag();
        for (Binding b : bindings.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Reader", b.reader.id);
            row.putLong("ReaderPos", b.reader.pos.asLong());
            row.putUUID("Manager", b.manager.id);
            row.putLong("ManagerPos", b.manager.pos.asLong());
            row.putUUID("Owner", b.owner);
            row.putString("Dimension", b.dimension);
            // Bindings without a PIN are written without Salt and Digest, and load then leaves
            // their arrays empty.
            if (b.configured()) {
                row.putByteArray("Salt", b.salt);
                row.putByteArray("Digest", b.digest);
            }
            rows.add(row);
        }
        tag.put("Bindings", rows);
        ListTag named = new ListTag();
        names.forEach((id, name) -> {
            CompoundTag row = new CompoundTag();
            row.putUUID("Reader", id);
            row.putString("Name", name);
            named.add(row);
        });
        tag.put("ReaderNames", named);
        return tag;
    }

    public static KeypassData load(CompoundTag tag, HolderLookup.Provider registries) {
        KeypassData data = new KeypassData();
        Map<UUID, Integer> counts = new HashMap<>();
        for (Tag raw : tag.getList("Bindings", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.hasUUID("Reader") || !row.hasUUID("Manager") || !row.hasUUID("Owner")) {
                continue;
            }
            Site reader = new Site(row.getUUID("Reader"), BlockPos.of(row.getLong("ReaderPos")));
            Site manager = new Site(row.getUUID("Manager"), BlockPos.of(row.getLong("ManagerPos")));
            // Rows are skipped if reader and manager share an id, if they are out of link range,
            // if the reader already appeared (the first row wins), or if the manager already has
            // 64 readers.
            if (reader.id.equals(manager.id) || !TerminalLinks.inRange(reader.pos, manager.pos)
                    || data.bindings.containsKey(reader.id)
                    || counts.getOrDefault(manager.id, 0) >= MAX_READERS) {
                continue;
            }
            Binding b = new Binding(reader, manager, row.getUUID("Owner"), row.getString("Dimension"));
            byte[] salt = row.getByteArray("Salt"), hash = row.getByteArray("Digest");
            // Salt and digest are kept only with exact lengths; otherwise the binding loads
            // without a PIN.
            if (salt.length == 16 && hash.length == 32) {
                b.salt = salt;
                b.digest = hash;
            }
            data.bindings.put(reader.id, b);
            counts.merge(manager.id, 1, Integer::sum);
        }
        for (Tag raw : tag.getList("ReaderNames", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            String name = cleanReaderName(row.getString("Name"));
            // Names that fail cleanReaderName or clean to empty are dropped.
            if (row.hasUUID("Reader") && name != null && !name.isEmpty()) {
                data.names.put(row.getUUID("Reader"), name);
            }
        }
        return data;
    }
}
