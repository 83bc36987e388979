/*
 * Lets a player browse their badge archive kept by BadgeBankData at an access terminal, narrowed
 * by a search query and split into pages, and deposit, withdraw, reissue, rename or remove badges
 * through one input slot. On the server, refresh rebuilds the current page from the bank, and
 * broadcastChanges sends a State snapshot only when it differs from the last one sent. The client
 * copy is built from the opening buffer and fills its public fields from receive. Client requests
 * reach apply, which rechecks validity, refreshes, acts, then clears lastState so a reply is
 * always sent.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.BadgeBankData;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class BadgeBankMenu extends AbstractContainerMenu {
    /**
     * Action codes dispatched by apply; any other value makes apply return without changing or
     * sending anything.
     */
    public static final int PAGE = 0, SELECT = 1, DEPOSIT = 2, WITHDRAW = 3, REISSUE = 4, RENAME = 5, REMOVE = 6,
            SEARCH = 7;
    /**
     * Matches runs of combining marks, which normalized strips after NFD decomposition.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    public final Inventory inventory;
    public final BlockPos position;
    /**
     * Single slot holding the badge to deposit or the item passed to reissue; removed hands its
     * content back to the player on close.
     */
    public final SimpleContainer input = new SimpleContainer(1);
    /**
     * Entries of the current page only, so at most PAGE_SIZE; total counts the whole archive and
     * matched counts what the search leaves.
     */
    public List<BadgeBankMessages.Entry> entries = List.of();
    public List<String> selectedCodes = List.of();
    public UUID selectedId;
    public int page, pages = 1, total, matched;
    public String searchQuery = "";
    public boolean canDeposit;
    /**
     * Incremented on every accepted snapshot so the screen can tell a new server reply arrived,
     * even an identical one.
     */
    public int responseVersion;
    public String status = "";
    private final AccessTerminalEntity terminal;
    /**
     * Captured at opening; stillValid compares it with the terminal's current value to notice a
     * different terminal instance at the same position.
     */
    private final UUID instanceId;
    /**
     * Last snapshot sent; setting it to null forces the next broadcastChanges to send.
     */
    private BadgeBankMessages.State lastState;

    /**
     * Server side: refreshes at once so the first broadcast already carries the archive page.
     */
    public BadgeBankMenu(int id, Inventory inventory, AccessTerminalEntity terminal) {
        super(AccessMenus.BANK_TYPE, id);
        this.inventory = inventory;
        this.terminal = terminal;
        position = terminal.getBlockPos();
        instanceId = terminal.instanceId;
        setupSlots();
        refresh();
    }

    /**
     * Client side: reads only the position written by writeOpening; terminal and instanceId stay
     * null and all displayed data comes from receive.
     */
    public BadgeBankMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        super(AccessMenus.BANK_TYPE, id);
        this.inventory = inventory;
        terminal = null;
        instanceId = null;
        position = buffer.readBlockPos();
        setupSlots();
    }

    public static void writeOpening(FriendlyByteBuf buffer, AccessTerminalEntity terminal) { buffer.writeBlockPos(terminal.getBlockPos()); }
    /**
     * Accepts only badges, one at a time.
     */
    private Slot inputSlot(int x, int y) { return new Slot(input, 0, x, y) {@Override public boolean mayPlace(ItemStack stack){return AccessBadges.isBadge(stack);} @Override public int getMaxStackSize(){return 1;}}; }
    private void setupSlots() {
        addSlot(inputSlot(186, 266));
        // Slot index 0 is the input, 1 to 27 the main inventory (container slots 9 to 35), 28 to
        // 36 the hotbar; quickMoveStack and layoutSlots depend on this order.
        for (int row=0; row<3; row++) for (int column=0; column<9; column++) addSlot(new Slot(inventory, 9+row*9+column, 226+column*18, 218+row*18));
        for (int column=0; column<9; column++) addSlot(new Slot(inventory, column, 226+column*18, 276));
    }

    /**
     * Client only: replaces each slot with one at the compact or wide position, keeping its
     * container slot and index so clicks still address the same server slot. Example in compact
     * mode: i=10 gives column 0 and row 1, so x=146 and y=168.
     */
    public void layoutSlots(boolean compact) {
        if (!inventory.player.level().isClientSide()) return;
        int inventoryX = compact?146:226, inventoryY = compact?150:218;
        for (int i=0; i<slots.size(); i++) { Slot old = slots.get(i); Slot moved; if (i==0) moved=inputSlot(compact?28:186,compact?207:266); else if (i<=27) moved=new Slot(inventory, old.getContainerSlot(), inventoryX+(i-1)%9*18, inventoryY+(i-1)/9*18); else moved=new Slot(inventory, old.getContainerSlot(), inventoryX+(i-28)*18, inventoryY+58); moved.index=old.index; slots.set(i, moved); }
    }

    /**
     * The client always answers true; the server requires the player within 8 blocks of the block
     * centre (squared distance 64), the chunk loaded, and the same live, unlocked bank terminal
     * still resolving at that position with the same instanceId.
     */
    @Override public boolean stillValid(Player player) {
        if (player.level().isClientSide()) return true;
        return player == inventory.player && player.isAlive() && player.level().hasChunkAt(position) &&
                player.distanceToSqr(position.getX()+.5, position.getY()+.5, position.getZ()+.5) <= 64 &&
                terminal != null && terminal.bank && !terminal.isRemoved() && !terminal.isLockedDown() &&
                terminal.getLevel() == player.level() && AccessTerminalEntity.resolve(player.level(), position) == terminal &&
                Objects.equals(instanceId, terminal.instanceId);
    }

    /**
     * Removes accents and lowercases with the root locale, so "Éclair" becomes "eclair".
     */
    private static String normalized(String text) {
        return MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
    }
    public static String cleanQuery(String text) {
        String plain = ChatFormatting.stripFormatting(text);
        StringBuilder clean = new StringBuilder();
        // Drops control, format and surrogate code points as well as the section sign used for formatting codes
        plain.codePoints().filter(c -> !Character.isISOControl(c) && Character.getType(c)!=Character.FORMAT && Character.getType(c)!=Character.SURROGATE && c!='\u00A7').forEach(clean::appendCodePoint);
        return clean.toString();
    }

    /**
     * An empty query returns the archive untouched. Named badges match on their name only; unnamed
     * ones match against both the French and English default labels, chosen by whether MasterLevel
     * is above 0, so "sans" or "unnamed" both find them.
     */
    private List<BadgeBankData.EntryView> filtered(List<BadgeBankData.EntryView> archive) {
        String query = normalized(searchQuery).strip();
        if (query.isEmpty()) return archive;
        return archive.stream().filter(entry -> {
            ItemStack badge = entry.badge();
            Component custom = badge.get(DataComponents.CUSTOM_NAME);
            String name = custom == null ? "" : custom.getString();
            if (!name.isEmpty()) return normalized(name).contains(query);
            boolean master = AccessBadges.read(badge).getInt("MasterLevel") > 0;
            return normalized(master ? "Passe-partout sans nom" : "Badge sans nom").contains(query) || normalized(master ? "Unnamed master badge" : "Unnamed badge").contains(query);
        }).toList();
    }

    /**
     * Checks only the entries of the current page, not the whole filtered archive.
     */
    private boolean visible(UUID id) { return entries.stream().anyMatch(entry -> entry.id().equals(id)); }

    /**
     * Server only. Example with PAGE_SIZE 6 and matched=13: pages=(13+5)/6=3, page is clamped to
     * 0..2, and page 2 shows indexes 12 to 12. A selection not on this page falls back to the
     * page's first entry, or null when the page is empty.
     */
    private void refresh() {
        if (!(inventory.player instanceof ServerPlayer player)) return;
        BadgeBankData bank = BadgeBankData.get(player.server);
        List<BadgeBankData.EntryView> all = bank.entries(player);
        List<BadgeBankData.EntryView> archive = filtered(all);
        canDeposit = bank.canDeposit(player, input.getItem(0));
        total = all.size(); matched = archive.size();
        pages = Math.max(1, (matched + BadgeBankMessages.PAGE_SIZE - 1) / BadgeBankMessages.PAGE_SIZE);
        page = Math.clamp(page, 0, pages - 1);
        int start = page * BadgeBankMessages.PAGE_SIZE, end = Math.min(start + BadgeBankMessages.PAGE_SIZE, matched);
        boolean selectedVisible=false; for (int i=start;i<end;i++) if(archive.get(i).id().equals(selectedId)){selectedVisible=true;break;}
        if(!selectedVisible) selectedId=start<end?archive.get(start).id():null;
        List<BadgeBankMessages.Entry> visible = new ArrayList<>(); selectedCodes=List.of();
        // Names are cut to 64 characters to fit the codec limit, master level is clamped to 0..5,
        // and code strings are collected only for the selected entry.
        for (int i=start;i<end;i++) { BadgeBankData.EntryView entry = archive.get(i); ItemStack badge = entry.badge(); if(entry.id().equals(selectedId)) selectedCodes=AccessBadges.codes(badge).stream().map(UUID::toString).toList(); CompoundTag data=AccessBadges.read(badge); Component custom = badge.get(DataComponents.CUSTOM_NAME); String name = custom == null ? "" : custom.getString(); if (name.length() > 64) name = name.substring(0, 64); visible.add(new BadgeBankMessages.Entry(entry.id(), name, Math.clamp(data.getInt("MasterLevel"),0,5), AccessBadges.codes(badge).size(), AccessBadges.remaining(badge), entry.stored(), entry.issuer(), entry.foreign(), entry.copyAllowed())); }
        entries=List.copyOf(visible);
    }

    /**
     * Rebuilds the page on each broadcast and sends only when the record differs from lastState;
     * record equality compares every component including the lists.
     */
    @Override public void broadcastChanges() { super.broadcastChanges(); if(!(inventory.player instanceof ServerPlayer player))return; refresh(); var current=new BadgeBankMessages.State(containerId,page,pages,total,selectedId,entries,selectedCodes,canDeposit,status,searchQuery,matched); if(!current.equals(lastState)){lastState=current; PacketDistributor.sendToPlayer(player,current);} }
    /**
     * Drops snapshots for another menu id and clamps the counters, keeping matched within
     * 0..total.
     */
    public void receive(BadgeBankMessages.State state) { if(state.menuId()!=containerId)return; page=Math.max(0,state.page()); pages=Math.max(1,state.pages()); total=Math.max(0,state.total()); searchQuery=state.searchQuery(); matched=Math.clamp(state.matched(),0,total); selectedId=state.selectedId(); entries=state.entries(); selectedCodes=state.codes(); canDeposit=state.canDeposit(); status=state.status(); responseVersion++; }
    public BadgeBankMessages.Entry selected(){for(BadgeBankMessages.Entry entry:entries)if(entry.id().equals(selectedId))return entry; return null;}

    /**
     * Returns null for malformed text instead of throwing.
     */
    private static UUID parse(String value){try{return UUID.fromString(value);}catch(IllegalArgumentException e){return null;}}
    /**
     * True as soon as an empty slot is found; otherwise subtracts the free room of matching
     * stacks. Example: a stack of 3 meeting a matching slot with 62 of 64 leaves 1 to place, and
     * the next empty slot returns true. An empty stack gives false.
     */
    private static boolean hasSpace(Inventory inventory, ItemStack stack){if(stack.isEmpty())return false;int remaining=stack.getCount();for(ItemStack slot:inventory.items){if(slot.isEmpty())return true;if(ItemStack.isSameItemSameComponents(slot,stack))remaining-=Math.max(0,Math.min(slot.getMaxStackSize(),inventory.getMaxStackSize())-slot.getCount());if(remaining<=0)return true;}return false;}
    /**
     * Whatever the inventory cannot take is dropped at the player instead of being lost.
     */
    private void deliver(ServerPlayer player, ItemStack stack){if(stack.isEmpty())return; player.getInventory().add(stack); if(!stack.isEmpty())player.drop(stack,false); player.getInventory().setChanged();}

    /**
     * Same as the full form with empty text.
     */
    public void apply(Player player, int action, String selectedUUID, int value) { apply(player, action, selectedUUID, value, ""); }
    public void apply(Player player, int action, String selectedUUID, int value, String text) {
        // Drops requests from non-server players, from a menu that is no longer open or valid, or
        // with an id over 36 or text over 64 characters.
        if(!(player instanceof ServerPlayer server) || player.containerMenu!=this || !stillValid(player) || selectedUUID==null || selectedUUID.length()>36 || text==null || text.length()>64) return;
        // Refreshing first makes pages, entries and selectedId reflect the current bank before the
        // range and visibility checks below.
        BadgeBankData bank=BadgeBankData.get(server.server); refresh();
        // A changed query resets page and selection. PAGE rejects out-of-range pages; SELECT jumps
        // to the page holding the id in the filtered archive. WITHDRAW, REISSUE, RENAME and REMOVE
        // require the id to be the selection and on the current page; REISSUE and REMOVE also need
        // value 1 as confirmation. Inventory room is checked on a preview before any item leaves
        // the bank.
        if(action==SEARCH){ String query=cleanQuery(text); if(!query.equals(searchQuery)){searchQuery=query;page=0;selectedId=null;} status=""; }
        else if(action==PAGE){ if(value<0||value>=pages)return; page=value; selectedId=null; status=""; }
        else if(action==SELECT){ UUID id=parse(selectedUUID); if(id==null)return; List<BadgeBankData.EntryView> archive=filtered(bank.entries(server)); int index=-1; for(int i=0;i<archive.size();i++) if(archive.get(i).id().equals(id)){index=i;break;} if(index<0)return; selectedId=id; page=index/BadgeBankMessages.PAGE_SIZE; status=""; }
        else if(action==DEPOSIT){ AccessBadges.Result result=bank.deposit(server,input.getItem(0)); status=result.message(); if(result.ok())input.setChanged(); }
        else if(action==WITHDRAW||action==REISSUE){ if(action==REISSUE&&value!=1)return; UUID id=parse(selectedUUID); if(id==null||!id.equals(selectedId)||!visible(id)||filtered(bank.entries(server)).stream().noneMatch(entry->entry.id().equals(id)))return; ItemStack preview=bank.preview(server,id); if(!hasSpace(inventory,preview)){status="gui.industrial_facilities.bank.inventory_full"; broadcastChanges(); return;} BadgeBankData.Transfer transfer=action==WITHDRAW?bank.withdraw(server,id):bank.reissue(server,id,input.getItem(0)); status=transfer.result().message(); if(transfer.ok()){deliver(server,transfer.stack());input.setChanged();} }
        else if(action==RENAME||action==REMOVE){ if(action==REMOVE&&value!=1)return; UUID id=parse(selectedUUID); if(id==null||!id.equals(selectedId)||!visible(id))return; BadgeBankData.EntryView entry=filtered(bank.entries(server)).stream().filter(candidate->candidate.id().equals(id)).findFirst().orElse(null); if(entry==null)return; if(action==RENAME)status=bank.renameArchive(server,id,text).message(); else{ if(entry.stored()&&!hasSpace(inventory,bank.preview(server,id))){status="gui.industrial_facilities.bank.inventory_full";lastState=null;broadcastChanges();return;} BadgeBankData.Transfer transfer=bank.removeArchive(server,id); status=transfer.result().message(); if(transfer.ok())deliver(server,transfer.stack()); } }
        else return;
        // Clearing lastState forces a reply even when nothing changed, so the client always sees
        // the result.
        lastState=null; broadcastChanges();
    }
    /**
     * On close the server returns the input slot's item to the player. Shift-click moves the input
     * to the inventory searching from the end, any badge into the input, main inventory to hotbar
     * and hotbar to main inventory.
     */
    @Override public void removed(Player player){ super.removed(player); if(!player.level().isClientSide()) clearContainer(player,input);}    @Override public ItemStack quickMoveStack(Player player,int index){ if(index<0||index>=slots.size()||!stillValid(player))return ItemStack.EMPTY; Slot slot=slots.get(index); if(!slot.hasItem())return ItemStack.EMPTY; ItemStack stack=slot.getItem(); ItemStack original=stack.copy(); if(index==0){ if(!moveItemStackTo(stack,1,37,true))return ItemStack.EMPTY; } else if(AccessBadges.isBadge(stack)){ if(!moveItemStackTo(stack,0,1,false))return ItemStack.EMPTY; } else if(index<28){ if(!moveItemStackTo(stack,28,37,false))return ItemStack.EMPTY; } else if(!moveItemStackTo(stack,1,28,false))return ItemStack.EMPTY; if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player,stack); return original; }
}
