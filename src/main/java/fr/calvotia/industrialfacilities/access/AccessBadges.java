/*
 * Reads, edits and checks the access data that badge items carry under one custom-data key, and
 * converts a badge to the item variant that matches that data. Every editing method follows the
 * same order: it checks that the player may edit the badge, validates the input, asks
 * BadgeBankData to prepare the edit, builds the new tag from a copy, writes it back and then
 * archives the edit with the bank. Failures come back as a Result and never throw. Readers and
 * terminals call canUse and consume, and normalize and describe turn the stored data into an item
 * variant and tooltip lines.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;
import fr.calvotia.industrialfacilities.item.TerminalLinkCardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Payload portable stored in the item's custom data.
 *
 * <pre>
 * IndustrialAccess
 * ├ Codes: ["terminal-uuid", ...]
 * ├ Issuer: player-uuid
 * ├ Remaining: int, absent = unlimited
 * └ MasterLevel: 1-5, absent/0 = disabled
 * </pre>
 */
public final class AccessBadges {
    /**
     * Key of the compound inside the stack's custom data that holds all badge fields; clear
     * removes exactly this key.
     */
    public static final String ROOT = "IndustrialAccess";
    /**
     * Caps the code list both when parsing and when adding, so a tag edited by hand can never
     * yield more than 64 codes.
     */
    public static final int MAX_CODES = 64;
    /**
     * Upper bound for the use counter; remaining clamps stored values into 0..MAX_USES, and
     * setLimit rejects anything above it.
     */
    public static final int MAX_USES = 1_000_000;

    /**
     * Outcome of an edit; message is either French display text or a gui translation key,
     * depending on the method that built it.
     */
    public record Result(boolean ok, String message) {
        public static Result success(String message) { return new Result(true, message); }
        public static Result fail(String message) { return new Result(false, message); }
    }

    public static boolean isBadge(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof AccessBadgeItem;
    }

    public static boolean renameable(ItemStack stack) {
        return isBadge(stack) || stack.getItem() instanceof TerminalLinkCardItem;
    }

    /**
     * Works on a copy of the custom data, so changes to the returned tag reach the stack only
     * through write; a stack without the key yields an empty compound.
     */
    public static CompoundTag read(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(ROOT);
    }

    /**
     * Replaces the whole ROOT compound, so callers must pass a tag that already holds every field
     * they want to keep, usually one built from read or issued.
     */
    static void write(ItemStack stack, CompoundTag data) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(ROOT, data));
    }

    /**
     * Entries that are not valid UUID strings are skipped without error; for example, a list of 70
     * valid codes returns only the first 64.
     */
    public static List<UUID> codes(ItemStack stack) {
        List<UUID> result = new ArrayList<>();
        for (Tag t : read(stack).getList("Codes", Tag.TAG_STRING)) {
            try { result.add(UUID.fromString(t.getAsString())); }
            catch (IllegalArgumentException ignored) { }
            if (result.size() >= MAX_CODES) break;
        }
        return result;
    }

    /** -1 means unlimited; 0 means consumed. */
    public static int remaining(ItemStack stack) {
        CompoundTag t = read(stack);
        // A stored negative value reads as 0 (used up), and a value such as 2_000_000 reads as
        // 1_000_000; only a missing key gives -1.
        return t.contains("Remaining") ? Math.clamp(t.getInt("Remaining"), 0, MAX_USES) : -1;
    }

    /** True only for badges encoded with bank sharing enabled. */
    public static boolean foreignBankAllowed(ItemStack stack) {
        return isBadge(stack) && read(stack).getBoolean("ForeignBankAllowed");
    }

    /**
     * Gate for every badge edit: it needs a server player and exactly one badge in the stack, a
     * badge with no Issuer yet passes the creator check, and the bank gets the final say.
     */
    private static Result editable(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer) || !isBadge(stack) || stack.getCount() != 1)
            return Result.fail("Placez un seul badge dans l'encodeur.");
        CompoundTag t = read(stack);
        if (t.hasUUID("Issuer") && !t.getUUID("Issuer").equals(player.getUUID())) {
            return Result.fail("Seul le créateur du badge peut modifier son encodage.");
        }
        // The cast is safe here because the first check has already failed any non-server player.
        return BadgeBankData.get(((ServerPlayer) player).server).editable((ServerPlayer) player, stack);
    }

    /**
     * Casts without checking, so it may only be called after editable has succeeded; the same
     * holds for archiveEdit.
     */
    private static Result prepareEdit(Player player, ItemStack stack) {
        return BadgeBankData.get(((ServerPlayer) player).server).prepareEdit((ServerPlayer) player, stack);
    }

    private static void archiveEdit(Player player, ItemStack stack) {
        BadgeBankData.get(((ServerPlayer) player).server).archiveEdit((ServerPlayer) player, stack);
    }

    /**
     * Stamps the editing player as issuer and gives the badge a fresh random BadgeId on its first
     * edit, and also adds a BadgeId to an older badge that has an issuer but no id; it returns the
     * tag to modify, not yet written.
     */
    private static CompoundTag issued(Player player, ItemStack stack) {
        CompoundTag t = read(stack);
        if (!t.hasUUID("Issuer")) {
            t.putUUID("Issuer", player.getUUID());
            t.putUUID("BadgeId", UUID.randomUUID());
        } else if (!t.hasUUID("BadgeId")) {
            t.putUUID("BadgeId", UUID.randomUUID());
        }
        return t;
    }

    /**
     * Adds or removes one terminal code; add is true to add and false to remove.
     */
    public static Result encodeCode(Player player, ItemStack stack, String code, boolean add) {
        Result editable = editable(player, stack);
        if (!editable.ok()) return editable;
        UUID id;
        // Surrounding spaces are trimmed before parsing, so a pasted code with stray blanks is
        // still accepted.
        try { id = UUID.fromString(code.trim()); }
        catch (IllegalArgumentException e) { return Result.fail("Code de terminal invalide."); }
        AccessRegistry.Entry terminal = AccessRegistry.get(((ServerPlayer) player).server).find(id);
        // Only the player's own badge readers count; keypass terminals are refused, so the code
        // cannot point at a keypass reader.
        if (terminal == null || terminal.keypass || !terminal.owner.equals(player.getUUID())) {
            return Result.fail("Ce code doit correspondre à un de vos lecteurs à badge.");
        }

        // Bank preparation runs only after every check on the input has passed, so rejected input
        // never reaches the bank.
        Result prepared = prepareEdit(player, stack);
        if (!prepared.ok()) return prepared;

        List<UUID> codes = new ArrayList<>(codes(stack));
        if (add) {
            if (codes.contains(id)) return Result.fail("Ce code figure déjà sur le badge.");
            if (codes.size() >= MAX_CODES) return Result.fail("Le badge contient déjà " + MAX_CODES + " codes.");
            codes.add(id);
        } else if (!codes.remove(id)) {
            return Result.fail("Ce code ne figure pas sur le badge.");
        }

        CompoundTag data = issued(player, stack);
        ListTag list = new ListTag();
        for (UUID value : codes) list.add(StringTag.valueOf(value.toString()));
        data.put("Codes", list);
        // Adding a code drops any master level, because canUse checks the master level before the
        // code list and would otherwise ignore the codes; removing a code leaves the level as it
        // is.
        if (add) data.remove("MasterLevel");
        write(stack, data);
        archiveEdit(player, stack);
        return Result.success(add
                ? "Code ajouté : badge en mode codes de terminaux."
                : "Code retiré du badge.");
    }

    /**
     * Turns the badge into a master badge for levels 1 to level, discarding its codes.
     */
    public static Result encodeMaster(Player player, ItemStack stack, int level) {
        Result editable = editable(player, stack);
        if (!editable.ok()) return editable;
        if (level < 1 || level > 5) return Result.fail("Le niveau doit être compris entre 1 et 5.");
        // The player must own a non-keypass terminal at least as high as the requested level; for
        // example, owning a level 3 reader allows masters of level 1, 2 or 3 but not 4.
        boolean authorized = AccessRegistry.get(((ServerPlayer) player).server).entries().stream()
                .anyMatch(e -> !e.keypass
                        && e.owner.equals(player.getUUID())
                        && e.level >= level);
        if (!authorized) {
            return Result.fail("Créez et configurez un lecteur de ce niveau avant d'encoder un passe-partout.");
        }

        Result prepared = prepareEdit(player, stack);
        if (!prepared.ok()) return prepared;

        CompoundTag data = issued(player, stack);
        data.remove("Codes");
        data.putInt("MasterLevel", level);
        write(stack, data);
        archiveEdit(player, stack);
        return Result.success("Passe-partout niveau " + level + " : les anciens codes ont été remplacés.");
    }

    /** Stores the use limit as both Remaining and InitialUses; 0 removes the limit. */
    public static Result setLimit(Player player, ItemStack stack, int uses) {
        Result editable = editable(player, stack);
        if (!editable.ok()) return editable;
        if (uses < 0 || uses > MAX_USES) return Result.fail("Choisissez de 1 à 1 000 000 utilisations, ou 0 pour illimité.");
        Result prepared = prepareEdit(player, stack);
        if (!prepared.ok()) return prepared;
        CompoundTag data = issued(player, stack);
        // Removing both keys makes remaining return -1, and normalize then no longer picks the
        // limited variant.
        if (uses == 0) {
            data.remove("Remaining");
            data.remove("InitialUses");
        } else {
            data.putInt("Remaining", uses);
            data.putInt("InitialUses", uses);
        }
        write(stack, data);
        archiveEdit(player, stack);
        return Result.success(uses == 0
                ? "Badge à utilisations illimitées."
                : "Limite fixée à " + uses + " utilisations.");
    }

    public static Result setBankSharing(Player player, ItemStack stack, boolean allowed) {
        Result editable = editable(player, stack);
        if (!editable.ok()) return editable;
        Result prepared = prepareEdit(player, stack);
        if (!prepared.ok()) return prepared;
        CompoundTag data = issued(player, stack);
        if (allowed) data.putBoolean("ForeignBankAllowed", true);
        else data.remove("ForeignBankAllowed");
        write(stack, data);
        archiveEdit(player, stack);
        // The message here is a translation key rather than display text.
        return Result.success("gui.industrial_facilities.access."
                + (allowed ? "bank_sharing_enabled" : "bank_sharing_disabled"));
    }

    /**
     * Returns null for null input or more than 64 UTF-16 units, before any cleaning; otherwise it
     * strips formatting codes, control characters, format characters, lone surrogates and stray
     * section signs, then trims the edges. Paired surrogates arrive as single code points from
     * codePoints, so emoji survive. The result may be empty.
     */
    static String cleanName(String name) {
        if (name == null || name.length() > 64) return null;
        String plain = ChatFormatting.stripFormatting(name);
        StringBuilder clean = new StringBuilder();
        plain.codePoints()
                .filter(c -> !Character.isISOControl(c)
                        && Character.getType(c) != Character.FORMAT
                        && Character.getType(c) != Character.SURROGATE
                        && c != 0x00A7)
                .forEach(clean::appendCodePoint);
        return clean.toString().strip();
    }

    /**
     * Link cards can be renamed without the badge ownership check; only badges go through
     * editable.
     */
    public static Result rename(Player player, ItemStack stack, String name) {
        if (!(player instanceof ServerPlayer) || !renameable(stack) || stack.getCount() != 1) {
            return Result.fail("gui.industrial_facilities.access.insert_card");
        }
        if (isBadge(stack)) {
            Result editable = editable(player, stack);
            if (!editable.ok()) return editable;
        }
        String normalized = cleanName(name);
        if (normalized == null) return Result.fail("gui.industrial_facilities.access.invalid_name");
        // The bank takes part only for badges that have been issued; a blank badge is renamed
        // without preparation or archiving.
        boolean issuedBadge = isBadge(stack) && read(stack).hasUUID("Issuer");
        if (issuedBadge) {
            Result prepared = prepareEdit(player, stack);
            if (!prepared.ok()) return prepared;
        }
        // A name that cleans down to nothing removes the custom name instead of setting an empty
        // one.
        if (normalized.isEmpty()) stack.remove(DataComponents.CUSTOM_NAME);
        else stack.set(DataComponents.CUSTOM_NAME, Component.literal(normalized));
        if (issuedBadge) {
            archiveEdit(player, stack);
            // Called after the name has been written, so the bank sees the new name.
            BadgeBankData.get(((ServerPlayer) player).server)
                    .encoderNameChanged((ServerPlayer) player, stack);
        }
        return Result.success(normalized.isEmpty()
                ? "gui.industrial_facilities.access.name_cleared"
                : "gui.industrial_facilities.access.name_saved");
    }

    /**
     * Wipes all badge data but leaves the item's custom name in place.
     */
    public static Result clear(Player player, ItemStack stack) {
        Result editable = editable(player, stack);
        if (!editable.ok()) return editable;
        // The bank is told before ROOT is removed, while the badge still carries its Issuer and
        // BadgeId.
        BadgeBankData.get(((ServerPlayer) player).server).clearIdentity((ServerPlayer) player, stack);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(ROOT));
        return Result.success("Badge effacé.");
    }

    /**
     * Ordinary badges require a current bank identity, remaining uses and the
     * terminal creator as issuer; then either the master level or the code list decides.
     */
    public static boolean canUse(ItemStack stack, AccessTerminalEntity terminal) {
        // Encoder, bank and keypass terminals never accept badges, nor do terminals without an id
        // or creator.
        if (!isBadge(stack) || stack.getCount() != 1 || terminal.encoder || terminal.bank
                || terminal instanceof KeypassTerminalEntity
                || terminal.terminalId == null || terminal.creator == null) return false;
        // The bank identity is checked only on a server level, so on the client this step is
        // skipped and the result rests on the badge data alone.
        if (terminal.getLevel() instanceof ServerLevel level
                && BadgeBankData.get(level.getServer()).current(stack).isEmpty()) {
            return false;
        }
        if (remaining(stack) == 0) return false;
        CompoundTag data = read(stack);
        if (!data.hasUUID("Issuer")) return false;
        if (!data.getUUID("Issuer").equals(terminal.creator)) return false;
        int master = Math.clamp(data.getInt("MasterLevel"), 0, 5);
        // Example: a master level 3 badge opens terminals of access level 1 to 3 without looking
        // at its codes, while a badge without a master level needs the terminal's id in its code
        // list.
        return master > 0 ? master >= terminal.accessLevel : codes(stack).contains(terminal.terminalId);
    }

    /** Decrements a limited badge; unlimited badges are left unchanged. */
    public static boolean consume(ItemStack stack) {
        // Returns false only for a non-badge, a stack that is not exactly one badge, or a used-up
        // badge; an unlimited badge (-1) returns true and stays unchanged, while a limited one
        // goes from, say, 5 to 4.
        if (!isBadge(stack) || stack.getCount() != 1 || remaining(stack) == 0) return false;
        int remaining = remaining(stack);
        if (remaining > 0) {
            CompoundTag data = read(stack);
            data.putInt("Remaining", remaining - 1);
            write(stack, data);
        }
        return true;
    }

    /** Server-side entry point; delegates consumption to the badge bank. */
    public static boolean consume(ServerPlayer player, ItemStack stack) {
        return BadgeBankData.get(player.server).consume(player, stack);
    }

    /** Returns the stack as the badge item matching its encoded mode. */
    public static ItemStack normalize(ItemStack stack) {
        if (!isBadge(stack)) return stack;
        CompoundTag t = read(stack);
        Item item;
        if (remaining(stack) >= 0) item = IndustrialFacilitiesModItems.ACCESS_BADGE_LIMITED.get();
        else if (t.getInt("MasterLevel") > 0) item = IndustrialFacilitiesModItems.ACCESS_BADGE_MASTER.get();
        else if (!codes(stack).isEmpty()) item = IndustrialFacilitiesModItems.ACCESS_BADGE_ENCODED.get();
        else item = IndustrialFacilitiesModItems.ACCESS_BADGE_BLANK.get();
        // Returns the same stack when its item already matches; otherwise it returns a copy on the
        // new item that keeps the stack's data.
        return stack.is(item) ? stack : stack.transmuteCopy(item);
    }

    public static List<Component> describe(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        CompoundTag t = read(stack);
        int count = codes(stack).size();
        // Clamped the same way as in canUse, so the tooltip shows the level that really applies.
        int master = Math.clamp(t.getInt("MasterLevel"), 0, 5);
        if (count == 0 && master == 0) lines.add(Component.literal("Non encodé : aucun accès."));
        if (count > 0) lines.add(Component.literal("Terminaux autorisés : " + count));
        if (master > 0) lines.add(Component.literal("Passe-partout personnel : niveaux 1 à " + master));
        int remaining = remaining(stack);
        lines.add(Component.literal(remaining < 0 ? "Utilisations illimitées" : "Utilisations restantes : " + remaining));
        if (remaining == 0) lines.add(Component.literal("ÉPUISÉ"));
        return lines;
    }

    /**
     * Only static helpers; never instantiated.
     */
    private AccessBadges() { }
}
