/*
 * Keeps one server-wide bank of access badges, stored in the overworld's saved data and shared by
 * every dimension. It holds four tables: canonical ledger entries per issuer and badge id, a
 * catalog of entries per player, keys each player has hidden from automatic cataloging, and badge
 * ids revoked per issuer. Editing and use (archiveEdit, consume) create ledger entries and add an
 * empty catalog entry for the issuer. deposit, withdraw, reissue and removeArchive move physical
 * stacks between a player and their catalog, and render merges a catalog entry with live ledger
 * data. save writes all four tables, and load reads revocations first and then either the legacy
 * "Archives" list or the schema-2 lists.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class BadgeBankData extends SavedData {
    /**
     * Cap on catalog entries per player, checked by autoCatalog, prepareEdit, depositCheck and
     * both catalog loaders; ledger entries are not capped.
     */
    public static final int MAX_BADGES = 256;
    /**
     * Written by save; load treats any lower stored value, including an absent one (read as 0), as
     * the legacy format.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Prepended by failure and success; the success results with an empty key in editable,
     * prepareEdit and depositCheck skip it.
     */
    private static final String MESSAGE_PREFIX = "gui.industrial_facilities.badge_bank.";

    /**
     * Read-only view for listing a player's bank; the constructor and accessor both copy the stack
     * so callers cannot alter the rendered badge.
     */
    public record EntryView(UUID id, ItemStack badge, boolean stored, UUID issuer, boolean foreign, boolean copyAllowed) {
        public EntryView { badge = badge.copy(); }
        public ItemStack badge() { return this.badge.copy(); }
    }

    /**
     * Pairs a result with the stack handed back to the player; failures always carry an empty
     * stack.
     */
    public record Transfer(AccessBadges.Result result, ItemStack stack) {
        public boolean ok() { return this.result.ok(); }
        private static Transfer fail(String key) { return new Transfer(failure(key), ItemStack.EMPTY); }
    }

    /**
     * A badge is identified by issuer and id together, but catalogs are keyed by id alone, so the
     * same id from two issuers collides (the "id_conflict" checks).
     */
    private record Key(UUID issuer, UUID id) {}

    /**
     * Canonical record of a badge; its revision is fixed at creation, and only consume changes its
     * stack afterwards.
     */
    private static final class Ledger {
        final Key key;
        final long revision;
        ItemStack badge;

        Ledger(Key key, long revision, ItemStack badge) {
            this.key = key;
            this.revision = revision;
            this.badge = badge.copy();
        }
    }

    /**
     * One player's entry for a badge. localName null keeps the badge's own name and empty strips
     * it; an empty stored stack means the entry is listed but the physical badge is not in the
     * bank.
     */
    private static final class Catalog {
        final Key key;
        String localName;
        ItemStack stored = ItemStack.EMPTY;

        Catalog(Key key) { this.key = key; }
    }

    /**
     * issuer -> badge id -> canonical entry.
     */
    private final Map<UUID, Map<UUID, Ledger>> ledger = new HashMap<>();
    /**
     * player -> badge id -> catalog entry; LinkedHashMap keeps insertion order, though entries()
     * re-sorts.
     */
    private final Map<UUID, LinkedHashMap<UUID, Catalog>> catalogs = new HashMap<>();
    /**
     * player -> keys that autoCatalog must not re-add for that player.
     */
    private final Map<UUID, Set<Key>> hidden = new HashMap<>();
    /**
     * issuer -> revoked badge ids; a revoked key fails every check that consults this table.
     */
    private final Map<UUID, Set<UUID>> revoked = new HashMap<>();

    /**
     * computeIfAbsent builds an empty bank or runs load on first access under this storage name.
     */
    public static BadgeBankData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BadgeBankData::new, BadgeBankData::load), "industrial_badge_bank");
    }

    private static AccessBadges.Result failure(String key) {
        return AccessBadges.Result.fail(MESSAGE_PREFIX + key);
    }

    private static AccessBadges.Result success(String key) {
        return AccessBadges.Result.success(MESSAGE_PREFIX + key);
    }

    /**
     * Returns a fresh, detached map when the player has none, so reads are fine but additions must
     * go through put.
     */
    private Map<UUID, Catalog> catalog(UUID player) { return this.catalogs.getOrDefault(player, new LinkedHashMap<>()); }
    private Catalog catalog(UUID player, UUID id) { return id == null ? null : this.catalog(player).get(id); }
    private Ledger find(Key key) { return key == null ? null : this.ledger.getOrDefault(key.issuer(), Map.of()).get(key.id()); }
    private boolean revoked(Key key) { return this.revoked.getOrDefault(key.issuer(), Set.of()).contains(key.id()); }
    private boolean hidden(UUID player, Key key) { return this.hidden.getOrDefault(player, Set.of()).contains(key); }
    /**
     * A missing tag reads as 0 and negative values clamp to 0.
     */
    private static long revision(CompoundTag data) { return Math.max(0L, data.getLong("Revision")); }

    /**
     * Null unless both identifying UUIDs are present, so unissued badges have no key.
     */
    private static Key key(ItemStack badge) {
        CompoundTag data = AccessBadges.read(badge);
        return data.hasUUID("Issuer") && data.hasUUID("BadgeId")
                ? new Key(data.getUUID("Issuer"), data.getUUID("BadgeId")) : null;
    }

    /**
     * An edition matches only on equal revisions; a badge at revision 3 against a ledger entry at
     * 4 is obsolete.
     */
    private static boolean sameEdition(ItemStack badge, Ledger entry) {
        return revision(AccessBadges.read(badge)) == entry.revision;
    }

    private void put(Ledger entry) {
        this.ledger.computeIfAbsent(entry.key.issuer(), ignored -> new HashMap<>()).put(entry.key.id(), entry);
        setDirty();
    }

    private void put(UUID player, Catalog entry) {
        this.catalogs.computeIfAbsent(player, ignored -> new LinkedHashMap<>()).put(entry.key.id(), entry);
        setDirty();
    }

    /**
     * Drops the player's map once empty; this does not mark the data dirty, so callers call
     * setDirty themselves.
     */
    private void remove(UUID player, UUID id) {
        LinkedHashMap<UUID, Catalog> records = this.catalogs.get(player);
        if (records == null) {
            return;
        }
        records.remove(id);
        if (records.isEmpty()) {
            this.catalogs.remove(player);
        }
    }

    /**
     * Adds an empty entry to the issuer's own catalog unless the key is revoked, hidden by the
     * issuer, already listed, or the catalog already holds 256 entries.
     */
    private void autoCatalog(Ledger entry) {
        UUID issuer = entry.key.issuer();
        Map<UUID, Catalog> records = this.catalog(issuer);
        if (this.revoked(entry.key) || this.hidden(issuer, entry.key)
                || records.containsKey(entry.key.id()) || records.size() >= MAX_BADGES) {
            return;
        }
        this.put(issuer, new Catalog(entry.key));
    }

    /**
     * Requires a live, unrevoked ledger entry; the issuer may always copy, others only when the
     * canonical badge allows foreign banking.
     */
    private boolean copyAllowed(UUID player, Catalog entry) {
        Ledger canonical = this.find(entry.key);
        return canonical != null && !this.revoked(entry.key)
                && (entry.key.issuer().equals(player) || AccessBadges.foreignBankAllowed(canonical.badge));
    }

    private ItemStack render(Catalog entry) {
        Ledger canonical = this.find(entry.key);
        // The canonical data replaces the stored copy only while the badge is
        // unrevoked and still of the same edition.
        ItemStack badge = ItemStack.EMPTY;
        if (!entry.stored.isEmpty()) {
            badge = entry.stored.copy();
        } else if (canonical != null) {
            badge = canonical.badge.copy();
        }
        // An entry with no stored copy and no ledger entry renders as an empty stack.
        if (badge.isEmpty()) {
            return badge;
        }
        if (canonical != null && !revoked(entry.key) && sameEdition(badge, canonical)) {
            AccessBadges.write(badge, AccessBadges.read(canonical.badge));
        }
        // The bank-local name overrides the badge's own name only when set.
        if (entry.localName != null) {
            if (entry.localName.isEmpty()) {
                badge.remove(DataComponents.CUSTOM_NAME);
            } else {
                badge.set(DataComponents.CUSTOM_NAME, Component.literal(entry.localName));
            }
        }
        return AccessBadges.normalize(badge);
    }

    /**
     * Sorted by the id's string form, not catalog order; foreign marks badges issued by someone
     * other than the viewer.
     */
    public List<EntryView> entries(ServerPlayer player) {
        UUID viewer = player.getUUID();
        return this.catalog(viewer).values().stream()
                .sorted(Comparator.comparing(entry -> entry.key.id().toString()))
                .map(entry -> new EntryView(entry.key.id(), this.render(entry), !entry.stored.isEmpty(),
                        entry.key.issuer(), !entry.key.issuer().equals(viewer), this.copyAllowed(viewer, entry)))
                .toList();
    }

    public ItemStack preview(ServerPlayer player, UUID id) {
        Catalog entry = this.catalog(player.getUUID(), id);
        return entry == null ? ItemStack.EMPTY : this.render(entry);
    }

    /**
     * Issued badges may be edited only by their issuer. Keyed badges also fail when revoked,
     * obsolete or sitting in the player's own bank; unissued badges always pass.
     */
    AccessBadges.Result editable(ServerPlayer player, ItemStack badge) {
        UUID playerId = player.getUUID();
        CompoundTag data = AccessBadges.read(badge);
        if (data.hasUUID("Issuer") && !data.getUUID("Issuer").equals(playerId)) {
            return failure("not_issuer");
        }
        Key key = key(badge);
        if (key != null) {
            if (this.revoked(key)) {
                return failure("revoked");
            }
            Ledger entry = this.find(key);
            if (entry != null && !sameEdition(badge, entry)) {
                return failure("obsolete");
            }
            // Catalogs are keyed by id only, so the issuer must also match before the stored-badge
            // check applies.
            Catalog own = this.catalog(playerId, key.id());
            if (own != null && own.key.equals(key) && !own.stored.isEmpty()) {
                return failure("withdraw_first");
            }
        }
        return AccessBadges.Result.success("");
    }

    /**
     * Runs editable first, then rejects id collisions and a full catalog, and finally loads
     * canonical data into the badge so the edit starts from the current edition.
     */
    AccessBadges.Result prepareEdit(ServerPlayer player, ItemStack badge) {
        AccessBadges.Result allowed = this.editable(player, badge);
        if (!allowed.ok()) {
            return allowed;
        }
        UUID playerId = player.getUUID();
        Key key = key(badge);
        Ledger entry = this.find(key);
        Catalog own = key == null ? null : this.catalog(playerId, key.id());
        if (own != null && !own.key.equals(key)) {
            return failure("id_conflict");
        }
        // A key the player hid is exempt because autoCatalog will not add it after the edit, so no
        // new slot is used.
        if (own == null && (key == null || !this.hidden(playerId, key)) && this.catalog(playerId).size() >= MAX_BADGES) {
            return failure("full");
        }
        if (entry != null) {
            AccessBadges.write(badge, AccessBadges.read(entry.badge));
        }
        return AccessBadges.Result.success("");
    }

    /**
     * Records an edited badge as canonical: single stacks only, keyed, issued by this player and
     * not revoked. The revision is kept from an existing ledger entry, else taken from the badge,
     * then written back so badge and ledger agree.
     */
    void archiveEdit(ServerPlayer player, ItemStack badge) {
        Key key = key(badge);
        if (!AccessBadges.isBadge(badge) || badge.getCount() != 1 || key == null
                || !key.issuer().equals(player.getUUID()) || this.revoked(key)) {
            return;
        }
        Ledger existing = this.find(key);
        CompoundTag data = AccessBadges.read(badge);
        long revision = existing == null ? revision(data) : existing.revision;
        data.putLong("Revision", revision);
        AccessBadges.write(badge, data);
        Ledger entry = new Ledger(key, revision, AccessBadges.normalize(badge.copy()));
        this.put(entry);
        this.autoCatalog(entry);
    }

    /**
     * Drops the bank-local name so render shows the name the encoder just set.
     */
    void encoderNameChanged(ServerPlayer player, ItemStack badge) {
        Key key = key(badge);
        Catalog entry = key == null ? null : this.catalog(player.getUUID(), key.id());
        if (entry != null && entry.key.equals(key)) {
            entry.localName = null;
            setDirty();
        }
    }

    /**
     * Only the issuer can revoke; the id is revoked, removed from the issuer's catalog and hidden.
     * Other players' entries remain, but copyAllowed now fails for them and render no longer
     * overlays canonical data.
     */
    void clearIdentity(ServerPlayer player, ItemStack badge) {
        UUID playerId = player.getUUID();
        Key key = key(badge);
        if (key == null || !key.issuer().equals(playerId)) {
            return;
        }
        this.revoked.computeIfAbsent(key.issuer(), ignored -> new HashSet<>()).add(key.id());
        this.remove(playerId, key.id());
        this.hidden.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(key);
        setDirty();
    }

    /**
     * Empty for non-badges, stacks other than one, revoked or obsolete badges. Unkeyed badges or
     * ones with no ledger entry come back untouched; otherwise canonical data is written into the
     * same stack, which is returned.
     */
    ItemStack current(ItemStack badge) {
        if (!AccessBadges.isBadge(badge) || badge.getCount() != 1) {
            return ItemStack.EMPTY;
        }
        Key key = key(badge);
        if (key == null) {
            return badge;
        }
        if (this.revoked(key)) {
            return ItemStack.EMPTY;
        }
        Ledger entry = this.find(key);
        if (entry == null) {
            return badge;
        }
        if (!sameEdition(badge, entry)) {
            return ItemStack.EMPTY;
        }
        AccessBadges.write(badge, AccessBadges.read(entry.badge));
        return badge;
    }

    /**
     * current both validates and syncs the badge, so the held badge and ledger read the same
     * count. A count of 0 fails, a negative count passes with no decrement, and a positive one
     * drops in both: 3 becomes 2.
     */
    boolean consume(ServerPlayer holder, ItemStack badge) {
        if (this.current(badge).isEmpty() || AccessBadges.remaining(badge) == 0) {
            return false;
        }
        Key key = key(badge);
        // current returns unkeyed badges as-is, so they are rejected here.
        if (key == null) {
            return false;
        }
        Ledger entry = this.find(key);
        if (entry == null) {
            entry = this.registerLegacyBadge(key, badge);
        }
        // Using a badge lists it for its issuer unless hidden, revoked or full.
        this.autoCatalog(entry);
        int remaining = AccessBadges.remaining(badge);
        if (remaining > 0) {
            CompoundTag data = AccessBadges.read(badge);
            data.putInt("Remaining", remaining - 1);
            AccessBadges.write(badge, data);
            CompoundTag canonical = AccessBadges.read(entry.badge);
            canonical.putInt("Remaining", remaining - 1);
            AccessBadges.write(entry.badge, canonical);
            entry.badge = AccessBadges.normalize(entry.badge);
            setDirty();
        }
        return true;
    }

    /**
     * Pins the badge's own revision (clamped at 0) into both stack and ledger; unlike archiveEdit
     * it does not catalog the badge.
     */
    private Ledger registerLegacyBadge(Key key, ItemStack badge) {
        CompoundTag data = AccessBadges.read(badge);
        long revision = revision(data);
        data.putLong("Revision", revision);
        AccessBadges.write(badge, data);
        Ledger entry = new Ledger(key, revision, AccessBadges.normalize(badge.copy()));
        this.put(entry);
        return entry;
    }

    /**
     * Order matters: the first failing check supplies the message, so a revoked badge reports
     * "revoked" before any permission or capacity problem.
     */
    private AccessBadges.Result depositCheck(ServerPlayer player, ItemStack badge) {
        if (!AccessBadges.isBadge(badge) || badge.getCount() != 1) {
            return failure("insert_owned");
        }
        Key key = key(badge);
        if (key == null) {
            return failure("insert_owned");
        }
        if (this.revoked(key)) {
            return failure("revoked");
        }
        Ledger entry = this.find(key);
        if (entry != null && !sameEdition(badge, entry)) {
            return failure("obsolete");
        }
        UUID playerId = player.getUUID();
        // Foreign-banking permission comes from the canonical badge when known, else from the
        // deposited stack itself.
        ItemStack currentBadge = entry == null ? badge : entry.badge;
        if (!key.issuer().equals(playerId) && !AccessBadges.foreignBankAllowed(currentBadge)) {
            return failure("sharing_disabled");
        }
        Catalog existing = this.catalog(playerId, key.id());
        if (existing != null && !existing.key.equals(key)) {
            return failure("id_conflict");
        }
        if (existing != null && !existing.stored.isEmpty()) {
            return failure("already_stored");
        }
        // The cap only blocks new entries; an existing, empty entry can always take its badge
        // back.
        if (existing == null && this.catalog(playerId).size() >= MAX_BADGES) {
            return failure("full");
        }
        return AccessBadges.Result.success("");
    }

    public boolean canDeposit(ServerPlayer player, ItemStack badge) {
        return this.depositCheck(player, badge).ok();
    }

    /**
     * After depositCheck, the stack is synced to or registered in the ledger, copied into the
     * player's catalog and shrunk by one, which empties it since its count is 1. Depositing also
     * un-hides the key.
     */
    public AccessBadges.Result deposit(ServerPlayer player, ItemStack badge) {
        AccessBadges.Result allowed = this.depositCheck(player, badge);
        if (!allowed.ok()) {
            return allowed;
        }
        Key key = key(badge);
        Ledger canonical = this.find(key);
        if (canonical == null) {
            this.registerLegacyBadge(key, badge);
        } else {
            AccessBadges.write(badge, AccessBadges.read(canonical.badge));
        }
        UUID playerId = player.getUUID();
        Catalog entry = this.catalog(playerId, key.id());
        if (entry == null) {
            entry = new Catalog(key);
            Component name = badge.get(DataComponents.CUSTOM_NAME);
            // A new entry snapshots the badge's current custom name; with none, "" makes render
            // strip any later name.
            entry.localName = name == null ? "" : name.getString();
        }
        entry.stored = AccessBadges.normalize(badge.copy());
        this.put(playerId, entry);
        Set<Key> suppressed = this.hidden.get(playerId);
        if (suppressed != null) {
            suppressed.remove(key);
            if (suppressed.isEmpty()) {
                this.hidden.remove(playerId);
            }
        }
        badge.shrink(1);
        return success("deposited");
    }

    /**
     * The entry stays listed with an empty stored stack, so reissue can copy it later.
     */
    public Transfer withdraw(ServerPlayer player, UUID id) {
        Catalog entry = this.catalog(player.getUUID(), id);
        if (entry == null) {
            return Transfer.fail("not_found");
        }
        if (entry.stored.isEmpty()) {
            return Transfer.fail("not_stored");
        }
        ItemStack badge = this.render(entry);
        entry.stored = ItemStack.EMPTY;
        setDirty();
        return new Transfer(success("withdrawn"), badge);
    }

    /**
     * Checks run in order: listed, not stored, unrevoked, copyable, a valid blank. The blank is
     * shrunk only after render yields a badge; since nothing is stored, render copies the
     * canonical badge.
     */
    public Transfer reissue(ServerPlayer player, UUID id, ItemStack blank) {
        Catalog entry = this.catalog(player.getUUID(), id);
        if (entry == null) {
            return Transfer.fail("not_found");
        }
        if (!entry.stored.isEmpty()) {
            return Transfer.fail("withdraw_first");
        }
        if (this.revoked(entry.key)) {
            return Transfer.fail("revoked");
        }
        if (!this.copyAllowed(player.getUUID(), entry)) {
            return Transfer.fail("sharing_disabled");
        }
        if (!isUnissuedBlank(blank)) {
            return Transfer.fail("insert_blank");
        }
        ItemStack badge = this.render(entry);
        if (badge.isEmpty()) {
            return Transfer.fail("not_found");
        }
        blank.shrink(1);
        return new Transfer(success("reissued"), badge);
    }

    /**
     * Changes only this player's catalog label, never the badge or ledger; a null from cleanName
     * means the name was rejected.
     */
    public AccessBadges.Result renameArchive(ServerPlayer player, UUID id, String name) {
        Catalog entry = this.catalog(player.getUUID(), id);
        if (entry == null) {
            return failure("not_found");
        }
        String cleanName = AccessBadges.cleanName(name);
        if (cleanName == null) {
            return failure("invalid_name");
        }
        entry.localName = cleanName;
        setDirty();
        return success("archive_renamed");
    }

    /**
     * Returns the stored badge if any, then removes and hides the entry so autoCatalog cannot
     * bring it back.
     */
    public Transfer removeArchive(ServerPlayer player, UUID id) {
        UUID playerId = player.getUUID();
        Catalog entry = this.catalog(playerId, id);
        if (entry == null) {
            return Transfer.fail("not_found");
        }
        ItemStack returned = entry.stored.isEmpty() ? ItemStack.EMPTY : this.render(entry);
        this.remove(playerId, id);
        this.hidden.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(entry.key);
        setDirty();
        return new Transfer(success(returned.isEmpty() ? "archive_removed" : "archive_removed_returned"), returned);
    }

    /**
     * A blank qualifies only as a single stack with no issuer or id, no codes, master level 0 and
     * a negative remaining count.
     */
    public static boolean isUnissuedBlank(ItemStack stack) {
        if (!stack.is(IndustrialFacilitiesModItems.ACCESS_BADGE_BLANK.get()) || stack.getCount() != 1) {
            return false;
        }
        CompoundTag data = AccessBadges.read(stack);
        return !data.hasUUID("Issuer") && !data.hasUUID("BadgeId") && AccessBadges.codes(stack).isEmpty()
                && data.getInt("MasterLevel") == 0 && AccessBadges.remaining(stack) < 0;
    }

    /**
     * Removing "Archives" stops a migrated legacy list from being saved alongside the schema-2
     * lists.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("Schema", SCHEMA_VERSION);
        tag.put("Ledger", this.saveLedger(provider));
        tag.put("Catalogs", this.saveCatalogs(provider));
        tag.put("Hidden", this.saveHiddenEntries());
        tag.put("Revoked", this.saveRevocations());
        tag.remove("Archives");
        return tag;
    }

    private ListTag saveLedger(HolderLookup.Provider provider) {
        ListTag rows = new ListTag();
        for (Map<UUID, Ledger> issuerEntries : this.ledger.values()) {
            for (Ledger entry : issuerEntries.values()) {
                CompoundTag row = new CompoundTag();
                row.putUUID("Owner", entry.key.issuer());
                row.putUUID("Id", entry.key.id());
                row.putLong("Revision", entry.revision);
                row.put("Badge", entry.badge.save(provider));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * LocalName is written only when set, so load can tell null from empty; StoredBadge only when
     * the bank holds the badge.
     */
    private ListTag saveCatalogs(HolderLookup.Provider provider) {
        ListTag rows = new ListTag();
        for (Map.Entry<UUID, LinkedHashMap<UUID, Catalog>> viewer : this.catalogs.entrySet()) {
            for (Catalog entry : viewer.getValue().values()) {
                CompoundTag row = catalogRow(viewer.getKey(), entry.key);
                if (entry.localName != null) {
                    row.putString("LocalName", entry.localName);
                }
                if (!entry.stored.isEmpty()) {
                    row.put("StoredBadge", entry.stored.save(provider));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private ListTag saveHiddenEntries() {
        ListTag rows = new ListTag();
        for (Map.Entry<UUID, Set<Key>> viewer : this.hidden.entrySet()) {
            for (Key key : viewer.getValue()) {
                rows.add(catalogRow(viewer.getKey(), key));
            }
        }
        return rows;
    }

    /**
     * Shared row layout for catalog and hidden rows.
     */
    private static CompoundTag catalogRow(UUID viewer, Key key) {
        CompoundTag row = new CompoundTag();
        row.putUUID("Player", viewer);
        row.putUUID("Issuer", key.issuer());
        row.putUUID("Id", key.id());
        return row;
    }

    private ListTag saveRevocations() {
        ListTag rows = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> issuer : this.revoked.entrySet()) {
            for (UUID id : issuer.getValue()) {
                CompoundTag row = new CompoundTag();
                row.putUUID("Owner", issuer.getKey());
                row.putUUID("Id", id);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns empty unless the parsed stack is a single badge whose own key matches the row's key.
     */
    private static ItemStack parseBadge(HolderLookup.Provider provider, CompoundTag row, String field, Key key) {
        ItemStack badge = ItemStack.parseOptional(provider, row.getCompound(field));
        return AccessBadges.isBadge(badge) && badge.getCount() == 1 && key.equals(key(badge))
                ? badge : ItemStack.EMPTY;
    }

    public static BadgeBankData load(CompoundTag tag, HolderLookup.Provider provider) {
        BadgeBankData result = new BadgeBankData();
        // Revocations load first because the legacy path skips revoked keys.
        result.loadRevocations(tag.getList("Revoked", Tag.TAG_COMPOUND));
        if (tag.getInt("Schema") < SCHEMA_VERSION) {
            result.loadLegacyArchives(tag.getList("Archives", Tag.TAG_COMPOUND), provider);
        } else {
            result.loadLedger(tag.getList("Ledger", Tag.TAG_COMPOUND), provider);
            result.loadCatalogs(tag.getList("Catalogs", Tag.TAG_COMPOUND), provider);
            result.loadHiddenEntries(tag.getList("Hidden", Tag.TAG_COMPOUND));
        }
        return result;
    }

    private void loadRevocations(ListTag rows) {
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (row.hasUUID("Owner") && row.hasUUID("Id")) {
                this.revoked.computeIfAbsent(row.getUUID("Owner"), ignored -> new HashSet<>())
                        .add(row.getUUID("Id"));
            }
        }
    }

    /**
     * Each legacy row gives a ledger entry and an entry in the issuer's catalog. Rows are skipped
     * when revoked, when the issuer already has 256 entries, when the badge is invalid, or when
     * row and badge revisions differ; "Stored" decides whether the copy stays in the bank.
     */
    private void loadLegacyArchives(ListTag rows, HolderLookup.Provider provider) {
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.hasUUID("Owner") || !row.hasUUID("Id")) {
                continue;
            }
            Key key = new Key(row.getUUID("Owner"), row.getUUID("Id"));
            if (this.revoked(key) || this.catalog(key.issuer()).size() >= MAX_BADGES) {
                continue;
            }
            ItemStack badge = parseBadge(provider, row, "Badge", key);
            long revision = revision(row);
            if (badge.isEmpty() || revision(AccessBadges.read(badge)) != revision) {
                continue;
            }
            this.ledger.computeIfAbsent(key.issuer(), ignored -> new HashMap<>())
                    .put(key.id(), new Ledger(key, revision, AccessBadges.normalize(badge)));
            Catalog entry = new Catalog(key);
            if (row.getBoolean("Stored")) {
                entry.stored = badge.copy();
            }
            this.catalogs.computeIfAbsent(key.issuer(), ignored -> new LinkedHashMap<>()).put(key.id(), entry);
        }
    }

    /**
     * Rows whose badge disagrees with the row's revision are dropped.
     */
    private void loadLedger(ListTag rows, HolderLookup.Provider provider) {
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.hasUUID("Owner") || !row.hasUUID("Id")) {
                continue;
            }
            Key key = new Key(row.getUUID("Owner"), row.getUUID("Id"));
            ItemStack badge = parseBadge(provider, row, "Badge", key);
            long revision = revision(row);
            if (!badge.isEmpty() && revision(AccessBadges.read(badge)) == revision) {
                this.ledger.computeIfAbsent(key.issuer(), ignored -> new HashMap<>())
                        .put(key.id(), new Ledger(key, revision, AccessBadges.normalize(badge)));
            }
        }
    }

    /**
     * Must run after loadLedger, since find decides whether a row needs its ledger entry rebuilt
     * from the stored badge; rows with neither are dropped. Duplicate ids and rows past the cap
     * are also dropped.
     */
    private void loadCatalogs(ListTag rows, HolderLookup.Provider provider) {
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.hasUUID("Player") || !row.hasUUID("Issuer") || !row.hasUUID("Id")) {
                continue;
            }
            UUID viewer = row.getUUID("Player");
            Key key = new Key(row.getUUID("Issuer"), row.getUUID("Id"));
            Map<UUID, Catalog> records = this.catalog(viewer);
            if (records.size() >= MAX_BADGES || records.containsKey(key.id())) {
                continue;
            }
            Catalog entry = new Catalog(key);
            entry.stored = parseBadge(provider, row, "StoredBadge", key);
            if (this.find(key) == null) {
                if (entry.stored.isEmpty()) {
                    continue;
                }
                long revision = revision(AccessBadges.read(entry.stored));
                this.ledger.computeIfAbsent(key.issuer(), ignored -> new HashMap<>())
                        .put(key.id(), new Ledger(key, revision, AccessBadges.normalize(entry.stored.copy())));
            }
            if (row.contains("LocalName", Tag.TAG_STRING)) {
                // cleanName may reject a saved name, leaving localName null so the badge's own
                // name shows.
                entry.localName = AccessBadges.cleanName(row.getString("LocalName"));
            }
            this.catalogs.computeIfAbsent(viewer, ignored -> new LinkedHashMap<>()).put(key.id(), entry);
        }
    }

    private void loadHiddenEntries(ListTag rows) {
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (row.hasUUID("Player") && row.hasUUID("Issuer") && row.hasUUID("Id")) {
                Key key = new Key(row.getUUID("Issuer"), row.getUUID("Id"));
                this.hidden.computeIfAbsent(row.getUUID("Player"), ignored -> new HashSet<>()).add(key);
            }
        }
    }
}
