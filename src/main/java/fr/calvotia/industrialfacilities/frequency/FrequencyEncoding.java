/*
 * Validates and applies chip-encoding requests against a three-slot container: slot 0 holds blank
 * chips, slot 1 an already encoded chip, and slot 2 the batch output. encode takes the frequency
 * either from the packet number (public, private or catalogue) or from the chip in slot 1
 * (duplicate, rename, mode change), then resolves the mode and the name. It then rewrites slot 1
 * or turns blanks from slot 0 into a stack in slot 2. Names go through the server-wide
 * FrequencyNames store, which is checked and written before any item moves, so a refused name
 * leaves the chips untouched. The returned string is a status key, empty when nothing needs
 * reporting.
 */
package fr.calvotia.industrialfacilities.frequency;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** Les règles d'écriture des chips de fréquence. */
public final class FrequencyEncoding {
    /**
     * Operation codes carried by the packet; any code outside 0 to 6 makes encode return an empty
     * status without touching the container.
     */
    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;
    public static final int DUPLICATE = 2;
    public static final int RENAME = 3;
    /** Numéro repris du catalogue du joueur, public ou privé. */
    public static final int FROM_PUBLIC_CATALOGUE = 4;
    public static final int FROM_PRIVATE_CATALOGUE = 5;
    /** Change le mode du chip encodé sans toucher à un batch déjà présent. */
    public static final int SET_MODE = 6;
    public static final int NAME_LENGTH = 32;
    /** Les 2 entrées et le batch de sortie. */
    public static final int SLOTS = 3;

    /** Slot 0 : chip vierge ; slot 1 : chip déjà encodé. */
    public static boolean accepts(int slot, ItemStack stack) {
        // Slot 0 takes only unencoded chips (read gives null), slot 1 only encoded ones, and any
        // other slot number refuses every stack.
        if (!stack.is(FrequencyContent.CHIP.get())) return false;
        FrequencyChip chip = FrequencyChip.read(stack);
        return slot == 0 ? chip == null : slot == 1 && chip != null;
    }

    /**
     * Applique une opération aux chips du conteneur. Renvoie une clé de statut,
     * vide quand il n'y a rien à signaler.
     */
    public static String encode(
        ServerPlayer player, SimpleContainer chips, FrequencyContent.Encode packet
    ) {
        boolean rename = packet.operation() == RENAME;
        boolean batch = packet.operation() == DUPLICATE;
        boolean modeOnly = packet.operation() == SET_MODE;
        // A mode of -1 means keep or default; any other id must be valid, and this is checked
        // before any other rule.
        if (packet.mode() != -1 && !FrequencyChip.Mode.valid(packet.mode())) return "mode_invalid";
        boolean fromCatalogue = packet.operation() == FROM_PUBLIC_CATALOGUE
            || packet.operation() == FROM_PRIVATE_CATALOGUE;
        MinecraftServer server = player.serverLevel().getServer();
        FrequencyNames names = FrequencyNames.get(server);
        ItemStack blank = chips.getItem(0);
        // Every operation except rename and mode change consumes blanks, so a missing or already
        // encoded chip in slot 0 ends silently here.
        if (!rename && !modeOnly && !accepts(0, blank)) return "";
        final FrequencyChip frequency;
        // Rename, duplicate and mode change work on the chip in slot 1, which must exist and
        // permit the player; the refusal key depends on the operation.
        if (rename || batch || modeOnly) {
            frequency = FrequencyChip.read(chips.getItem(1));
            if (frequency == null || !frequency.permits(player.getUUID())) {
                return rename ? "rename_source" : "copy_denied";
            }
        } else {
            if (!fromCatalogue && packet.operation() != PUBLIC && packet.operation() != PRIVATE) return "";
            // Numbers outside 1 to MAX_NUMBER are dropped with an empty status.
            if (packet.frequency() < 1 || packet.frequency() > FrequencyChip.MAX_NUMBER) return "";
            boolean privateMode = packet.operation() == PRIVATE
                || packet.operation() == FROM_PRIVATE_CATALOGUE;
            // A private chip carries the player's UUID as issuer, a public one none.
            frequency = new FrequencyChip(
                packet.frequency(), privateMode ? player.getUUID() : null
            );
            // Catalogue operations may only reuse a frequency the player's catalogue already
            // knows.
            if (fromCatalogue && !names.knows(player.getUUID(), frequency)) {
                return "catalogue_unknown";
            }
        }
        // With mode -1, duplicate and mode change keep slot 1's mode and a new chip gets BOTH; for
        // example, duplicating a chip whose mode is not BOTH keeps that mode on the copies.
        FrequencyChip.Mode mode = packet.mode() == -1
            ? ((batch || modeOnly) ? FrequencyChip.mode(chips.getItem(1)) : FrequencyChip.Mode.BOTH)
            : FrequencyChip.Mode.fromId(packet.mode());
        // A mode change rewrites only slot 1 and leaves the name store alone.
        if (modeOnly) {
            chips.setItem(1, FrequencyChip.withMode(chips.getItem(1), mode));
            return "mode_saved";
        }
        // The typed name is saved for every rename and for a fresh public or private chip when it
        // is not blank; other cases reuse the name stored for the frequency.
        boolean saveProvidedName = rename || (!batch && !fromCatalogue && !packet.name().isBlank());
        String name = saveProvidedName ? FrequencyNames.clean(packet.name()) : names.name(frequency);
        // A null name, whether refused by clean or absent from the store, aborts with
        // name_invalid.
        if (name == null) return "name_invalid";
        ItemStack encoded = rename ? ItemStack.EMPTY
            : FrequencyChip.withMode(frequency.encode(blank, name), mode);
        ItemStack output = chips.getItem(2);
        int count = 0;
        if (!rename) {
            // Slot 2 must be empty or hold chips with exactly the same components before more can
            // be stacked on it.
            if (!output.isEmpty() && !ItemStack.isSameItemSameComponents(encoded, output)) {
                return "batch_output_mismatch";
            }
            // Encodes as many blanks as fit; with 5 blanks, a max stack of 16 and 14 chips already
            // out, count is min(5, 2) = 2.
            count = Math.min(blank.getCount(), encoded.getMaxStackSize() - output.getCount());
            if (count <= 0) return "batch_output_full";
        }
        // The store is only written when the name really changes, and any result other than SAVED
        // aborts before an item moves.
        if (saveProvidedName && !name.equals(names.name(frequency))) {
            FrequencyNames.Result result =
                names.change(server, frequency, player.getUUID(), name);
            if (result != FrequencyNames.Result.SAVED) {
                return result == FrequencyNames.Result.DENIED
                    ? "name_denied" : "name_invalid";
            }
        }
        // Rename edits the chip in slot 1 in place and applies a mode only when the packet gave
        // one; the status tells removal, naming or a combined change apart.
        if (rename) {
            ItemStack renamed = frequency.withSavedName(chips.getItem(1), name);
            chips.setItem(1, packet.mode() == -1 ? renamed : FrequencyChip.withMode(renamed, mode));
            return packet.mode() == -1
                ? (name.isEmpty() ? "name_removed" : "name_saved") : "chip_saved";
        }
        // Removes exactly count blanks and grows the output stack by the same amount.
        chips.removeItem(0, count);
        chips.setItem(2, encoded.copyWithCount(output.getCount() + count));
        // Mémorise la fréquence, sauf depuis le catalogue ou pour la copie
        // d'un chip émis par un autre joueur.
        if (!fromCatalogue
            && (!batch || player.getUUID().equals(frequency.issuer()))) {
            // The last flag is true for fresh encodings and false for copies of the player's own
            // chip.
            names.remember(player.getUUID(), frequency, !batch);
        }
        return "";
    }

    private FrequencyEncoding() {}
}
