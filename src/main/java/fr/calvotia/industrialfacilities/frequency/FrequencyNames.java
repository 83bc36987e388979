/*
 * Keeps, in one server-wide saved-data object, the names given to frequencies and, for each
 * player, a sorted catalogue of known frequencies plus a set of frequencies that player chose to
 * hide. Gameplay code fills catalogues through remember and recoverPrivate. Players edit them
 * through editCatalogue, which either removes an entry or renames it via change, and catalogue
 * builds the scrolling window sent to menus. Renames are pushed at once to permitted online
 * players, and login replays all permitted labels after a reset packet. Every mutation goes
 * through changed, which bumps the revision and marks the data for saving.
 */
package fr.calvotia.industrialfacilities.frequency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side label registry and per-player known-frequency catalogue. */
@EventBusSubscriber(modid = "industrial_facilities")
public final class FrequencyNames extends SavedData {
    /**
     * Limit on a stripped label, counted in UTF-16 chars by String.length, so names built from
     * supplementary characters hold fewer symbols.
     */
    static final int MAX_LENGTH = 32;
    private static final int ENTRY_BATCH = 128;
    /**
     * Sorts by number, then puts the public chip (issuer null, compared as false) before the
     * private one (true) with the same number.
     */
    private static final Comparator<FrequencyChip> FREQUENCY_ORDER =
            Comparator.comparingInt(FrequencyChip::number).thenComparing(chip -> chip.issuer() != null);

    /**
     * Wire form of one label; change sends an empty name when a label is cleared.
     */
    record Entry(FrequencyChip frequency, String name) {
    }

    /**
     * The editor is whoever set the label; change lets only that player rename or clear it
     * afterwards.
     */
    private record Label(String name, UUID editor) {
    }

    /**
     * SAVED is also returned when the requested name equals the current one and nothing is
     * written.
     */
    enum Result {
        SAVED,
        DENIED,
        INVALID
    }

    private final Map<FrequencyChip, Label> labels = new HashMap<>();
    private final Map<UUID, NavigableSet<FrequencyChip>> catalogues = new HashMap<>();
    // Frequencies each player removed from their own catalogue.
    private final Map<UUID, Set<FrequencyChip>> hiddenFromCatalogue = new HashMap<>();
    /**
     * Not written by save, so it restarts at zero after every load; only changed increments it.
     */
    private long revision;

    public static FrequencyNames get(MinecraftServer server) {
        // The data lives in the overworld's storage, so every dimension shares this single
        // instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FrequencyNames::new, FrequencyNames::load),
                "industrial_frequency_names");
    }

    /** Monotonic catalogue revision, bumped on every change. */
    public long revision() {
        return revision;
    }

    /**
     * Creates the set on demand; read-only paths use catalogues.get instead so they leave no empty
     * sets behind.
     */
    private NavigableSet<FrequencyChip> owned(UUID player) {
        return catalogues.computeIfAbsent(player, ignored -> new TreeSet<>(FREQUENCY_ORDER));
    }

    private boolean add(UUID player, FrequencyChip frequency) {
        // Short-circuits so owned is only reached, and a set only created, for a permitted and
        // non-hidden frequency; true means the chip was newly inserted.
        return frequency.permits(player)
                && !hiddenFromCatalogue.getOrDefault(player, Set.of()).contains(frequency)
                && owned(player).add(frequency);
    }

    /** Remembers a frequency in the player's catalogue. */
    void remember(UUID player, FrequencyChip frequency, boolean manualEncoding) {
        if (!frequency.permits(player)) {
            return;
        }
        Set<FrequencyChip> hidden = hiddenFromCatalogue.get(player);
        // Only a deliberate encoding action restores a player-hidden frequency.
        boolean restored = manualEncoding && hidden != null && hidden.remove(frequency);
        if (restored && hidden.isEmpty()) {
            hiddenFromCatalogue.remove(player);
        }
        // A restore counts as a change even when the chip was already catalogued and add returns
        // false.
        if (add(player, frequency) || restored) {
            changed();
        }
    }

    private void hide(UUID player, FrequencyChip frequency) {
        // Hidden chips are skipped by add, so later automatic recovery or loading cannot bring
        // them back.
        hiddenFromCatalogue.computeIfAbsent(player, ignored -> new HashSet<>()).add(frequency);
    }

    /** Removes or renames a frequency that the server has recorded in the player's catalogue. */
    public void editCatalogue(ServerPlayer player, FrequencyContent.EditCatalogue request) {
        // Out-of-range numbers are ignored silently, with no message to the player.
        if (request.number() < 1 || request.number() > FrequencyChip.MAX_NUMBER) {
            return;
        }
        UUID playerId = player.getUUID();
        // A private request always targets the requester's own issuer id, so no player can address
        // another player's private frequency.
        FrequencyChip frequency = new FrequencyChip(
                request.number(),
                request.privateFrequency() ? playerId : null);
        String key;
        if (!knows(playerId, frequency)) {
            key = "catalogue_unknown";
        } else if (request.remove()) {
            // Catalogue removal leaves a shared name untouched.
            NavigableSet<FrequencyChip> removeFrom = owned(playerId);
            // Removing the last entry also drops the player's set, matching what knows and
            // catalogue expect for an empty catalogue.
            removeFrom.remove(frequency);
            if (removeFrom.isEmpty()) {
                catalogues.remove(playerId);
            }
            hide(playerId, frequency);
            changed();
            key = "catalogue_removed";
        } else {
            // A SAVED result with an empty stored name means the label was cleared.
            key = switch (change(player.serverLevel().getServer(), frequency, playerId, request.name())) {
                case SAVED -> name(frequency).isEmpty() ? "name_removed" : "name_saved";
                case DENIED -> "name_denied";
                case INVALID -> "name_invalid";
            };
        }
        // The true flag shows the message above the hotbar rather than in chat.
        player.displayClientMessage(Component.translatable("gui.industrial_facilities.frequency." + key), true);
    }

    private void changed() {
        revision++;
        setDirty();
    }

    boolean knows(UUID player, FrequencyChip frequency) {
        NavigableSet<FrequencyChip> catalogue = catalogues.get(player);
        return catalogue != null
                && frequency.permits(player)
                && catalogue.contains(frequency);
    }

    /**
     * Adds the player's private frequencies carried in the inventory or registered in the frequency
     * network of any level.
     */
    public void recoverPrivate(ServerPlayer player) {
        UUID playerId = player.getUUID();
        boolean changed = false;
        // Only chips issued to this player are taken from the inventory; public chips found there
        // are not added.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            FrequencyChip frequency = FrequencyChip.read(player.getInventory().getItem(slot));
            if (frequency != null && playerId.equals(frequency.issuer())) {
                changed |= add(playerId, frequency);
            }
        }
        // Each level has its own network, so every loaded level is scanned.
        for (ServerLevel level : player.serverLevel().getServer().getAllLevels()) {
            for (FrequencyChip frequency : FrequencyNetwork.get(level).privateFrequencies(playerId)) {
                changed |= add(playerId, frequency);
            }
        }
        // Any number of additions yields one revision bump.
        if (changed) {
            changed();
        }
    }

    public FrequencyContent.CatalogWindow catalogue(UUID player, int menu, int selectedEntry) {
        NavigableSet<FrequencyChip> owned = catalogues.get(player);
        int total = owned == null ? 0 : owned.size();
        int visibleRows = FrequencyContent.CatalogWindow.MAX_ENTRIES;
        // The selected row sits about a quarter down the window, clamped so the window never runs
        // past either end; with 8 rows, 20 entries and selection 10, first is clamp(8, 0, 12) = 8,
        // and selection 18 gives clamp(16, 0, 12) = 12.
        int first = Math.clamp(selectedEntry - visibleRows / 4, 0, Math.max(0, total - visibleRows));
        // The window walks the sorted set, so entries follow FREQUENCY_ORDER.
        List<FrequencyContent.CatalogEntry> entries = total == 0
                ? List.of()
                : owned.stream()
                        .skip(first)
                        .limit(visibleRows)
                        .map(frequency -> new FrequencyContent.CatalogEntry(
                                frequency.number(),
                                frequency.issuer() != null,
                                name(frequency)))
                        .toList();
        return new FrequencyContent.CatalogWindow(menu, first, total, entries);
    }

    /** Returns an empty string, rather than an exposed null, when a frequency has no label. */
    String name(FrequencyChip frequency) {
        Label label = labels.get(frequency);
        return label == null ? "" : label.name();
    }

    static String clean(String name) {
        // Returns null for text that is too long or holds control characters or the section sign;
        // an empty result is valid and means "clear the label".
        String normalized = name.strip();
        return normalized.length() <= MAX_LENGTH
                && normalized.codePoints().noneMatch(point -> Character.isISOControl(point) || point == '§')
                ? normalized
                : null;
    }

    Result change(MinecraftServer server, FrequencyChip frequency, UUID editor, String requestedName) {
        String name = clean(requestedName);
        if (name == null) {
            return Result.INVALID;
        }
        // Invalid text is reported before permission, so a malformed name gets INVALID even from a
        // non-permitted player.
        if (!frequency.permits(editor)) {
            return Result.DENIED;
        }
        Label current = labels.get(frequency);
        // Runs before the editor check, so re-saving the same name is harmless for anyone
        // permitted, and clearing a frequency that has no label returns SAVED without a broadcast.
        if (name.equals(name(frequency))) {
            return Result.SAVED;
        }
        if (current != null && !current.editor().equals(editor)) {
            return Result.DENIED;
        }
        // Clearing removes only the label, leaving catalogues alone; afterwards any permitted
        // player may set a new label.
        if (name.isEmpty()) {
            labels.remove(frequency);
        } else {
            labels.put(frequency, new Label(name, editor));
            // Naming a frequency also catalogues it for the editor, unless that player has hidden
            // it.
            add(editor, frequency);
        }
        changed();
        var payload = new FrequencyContent.Names(false, List.of(new Entry(frequency, name)));
        // Only players permitted on the frequency receive the update.
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) {
            if (frequency.permits(receiver.getUUID())) {
                PacketDistributor.sendToPlayer(receiver, payload);
            }
        }
        return Result.SAVED;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        FrequencyNames registry = get(player.serverLevel().getServer());
        // The true flag marks a reset, sent before any pages so the batches that follow fill an
        // empty client table.
        PacketDistributor.sendToPlayer(player, new FrequencyContent.Names(true, List.of()));
        // After the reset packet, visible labels are sent in pages of ENTRY_BATCH entries.
        var page = new ArrayList<Entry>(ENTRY_BATCH);
        for (var label : registry.labels.entrySet()) {
            if (!label.getKey().permits(player.getUUID())) {
                continue;
            }
            page.add(new Entry(label.getKey(), label.getValue().name()));
            if (page.size() == ENTRY_BATCH) {
                // Copied because page is cleared and reused for the next batch.
                PacketDistributor.sendToPlayer(player, new FrequencyContent.Names(false, List.copyOf(page)));
                page.clear();
            }
        }
        if (!page.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new FrequencyContent.Names(false, List.copyOf(page)));
        }
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag saved = new ListTag();
        for (var label : labels.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Number", label.getKey().number());
            // The Issuer key is omitted for public frequencies; load reads its absence as null.
            if (label.getKey().issuer() != null) {
                entry.putUUID("Issuer", label.getKey().issuer());
            }
            entry.putString("Name", label.getValue().name());
            entry.putUUID("Editor", label.getValue().editor());
            saved.add(entry);
        }
        root.put("Labels", saved);
        root.put("Catalogues", writeCatalogues(catalogues));
        root.put("HiddenCatalogues", writeCatalogues(hiddenFromCatalogue));
        return root;
    }

    private static ListTag writeCatalogues(Map<UUID, ? extends Set<FrequencyChip>> source) {
        ListTag catalogues = new ListTag();
        for (var playerCatalogue : source.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", playerCatalogue.getKey());
            // Each owner's set is split by issuer into public and private number arrays; private
            // chips are stored without their issuer.
            entry.putIntArray("Public", playerCatalogue.getValue().stream()
                    .filter(frequency -> frequency.issuer() == null)
                    .mapToInt(FrequencyChip::number)
                    .toArray());
            entry.putIntArray("Private", playerCatalogue.getValue().stream()
                    .filter(frequency -> frequency.issuer() != null)
                    .mapToInt(FrequencyChip::number)
                    .toArray());
            catalogues.add(entry);
        }
        return catalogues;
    }

    static FrequencyNames load(CompoundTag root, HolderLookup.Provider registries) {
        FrequencyNames loaded = new FrequencyNames();
        // Hidden sets are read first so the add calls below skip frequencies the player removed.
        readCatalogues(root.getList("HiddenCatalogues", Tag.TAG_COMPOUND), loaded::hide);
        for (Tag tag : root.getList("Labels", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) tag;
            int number = entry.getInt("Number");
            String name = clean(entry.getString("Name"));
            // Labels with a bad number, missing editor, or invalid or empty name are dropped
            // instead of failing the load.
            if (number < 1
                    || number > FrequencyChip.MAX_NUMBER
                    || !entry.hasUUID("Editor")
                    || name == null
                    || name.isEmpty()) {
                continue;
            }

            FrequencyChip frequency = new FrequencyChip(
                    number,
                    entry.hasUUID("Issuer") ? entry.getUUID("Issuer") : null);
            UUID editor = entry.getUUID("Editor");
            // A label whose editor no longer passes permits is discarded, and kept labels also
            // enter the editor's catalogue.
            if (frequency.permits(editor)) {
                loaded.labels.put(frequency, new Label(name, editor));
                loaded.add(editor, frequency);
            }
        }
        // Goes through add, so entries that fail permits or are hidden are skipped and duplicates
        // collapse.
        readCatalogues(root.getList("Catalogues", Tag.TAG_COMPOUND), loaded::add);
        return loaded;
    }

    private static void readCatalogues(ListTag catalogues, BiConsumer<UUID, FrequencyChip> reader) {
        for (Tag tag : catalogues) {
            CompoundTag playerCatalogue = (CompoundTag) tag;
            // Entries without an owner are skipped.
            if (!playerCatalogue.hasUUID("Owner")) {
                continue;
            }
            UUID owner = playerCatalogue.getUUID("Owner");
            readNumbers(reader, owner, playerCatalogue.getIntArray("Public"), null);
            // Private numbers get the owner as their issuer, which reverses the split in
            // writeCatalogues.
            readNumbers(reader, owner, playerCatalogue.getIntArray("Private"), owner);
        }
    }

    private static void readNumbers(
            BiConsumer<UUID, FrequencyChip> reader,
            UUID owner,
            int[] numbers,
            UUID issuer) {
        for (int number : numbers) {
            // Numbers outside 1 to MAX_NUMBER are dropped without error.
            if (number >= 1 && number <= FrequencyChip.MAX_NUMBER) {
                reader.accept(owner, new FrequencyChip(number, issuer));
            }
        }
    }
}
