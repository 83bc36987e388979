/*
 * Container menu showing a device's chip slots above the player's inventory. On the server,
 * openDevice builds it with the endpoint, and the chip container is borrowed from FrequencyNetwork
 * and handed back in removed. On the client it is built from a one-byte slot count with a local
 * empty container, so a null level marks the client side. Slot indices run device slots first,
 * then 27 main inventory slots, then 9 hotbar slots; layoutInventory and quickMoveStack rely on
 * that order. Placement, pickup, mode buttons and shift-clicks all recheck stillValid.
 */
package fr.calvotia.industrialfacilities.frequency;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Emplacements de chips d'un appareil, au-dessus de l'inventaire du joueur. */
public final class FrequencyMenu extends AbstractContainerMenu {
    /** Largeur du menu, partagée avec l'écran. */
    public static final int WIDTH = 244;
    /** Hauteur du menu. */
    public static final int HEIGHT = 270;
    /** Y de la première rangée de l'inventaire du joueur. */
    public static final int INVENTORY_Y = 186;
    /**
     * Number of device slots, which is also the index of the first player inventory slot.
     */
    public final int deviceSlots;
    private final SimpleContainer chips;
    /** Null côté client. */
    private final FrequencyEndpoint endpoint;
    private final ServerLevel level;
    private final BlockPos anchor;
    private final Inventory inventory;
    private static final int SLOT_Y = 57;

    public FrequencyMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the byte written by openDevice; the client has no level, endpoint or real anchor.
        this(id, inventory, data.readUnsignedByte(), null, null, BlockPos.ZERO);
    }

    private FrequencyMenu(
        int id, Inventory inventory, int count,
        ServerLevel level, FrequencyEndpoint endpoint, BlockPos anchor
    ) {
        super(FrequencyContent.MENU, id);
        deviceSlots = count;
        this.endpoint = endpoint;
        this.level = level;
        this.anchor = anchor;
        this.inventory = inventory;
        // On the server the container comes from the network for this endpoint and must go back
        // through close when the menu is removed.
        this.chips = endpoint == null ? new SimpleContainer(count)
            : FrequencyNetwork.get(level).open(level, endpoint);
        for (int slot = 0; slot < count; slot++) {
            addSlot(new Slot(chips, slot, slotX(count, slot), SLOT_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // On the server a chip must permit the device owner; stillValid already
                    // requires the viewer to be that owner.
                    if (!FrequencyMenu.this.stillValid(inventory.player)
                        || !stack.is(FrequencyContent.CHIP.get())) return false;
                    FrequencyChip chip = FrequencyChip.read(stack);
                    // Côté client tout chip encodé ; côté serveur, ceux que le propriétaire peut utiliser.
                    return chip != null && (endpoint == null
                        || chip.permits(endpoint.owner()));
                }

                @Override
                public boolean mayPickup(Player taking) {
                    return FrequencyMenu.this.stillValid(taking);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // Main inventory indices 9 to 35, in rows of 9 at an 18-pixel pitch starting at x 42.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, 9 + row * 9 + col, 42 + col * 18, INVENTORY_Y + row * 18));
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8, placed 58 pixels below the first row, which leaves a 4-pixel
            // gap.
            addSlot(new Slot(inventory, col, 42 + col * 18, INVENTORY_Y + 3 * 18 + 4));
        }
    }

    /** Emplacements centrés horizontalement. */
    private static int slotX(int count, int slot) {
        // Slots are 20 pixels apart; with 4 slots the row starts at (244 - 80) / 2 = 82, so slot 0
        // sits at x 84 and slot 3 at x 144.
        return (WIDTH - count * 20) / 2 + slot * 20 + 2;
    }

    /**
     * Côté client, replace les slots de l'inventaire du joueur à partir de
     * {@code firstRow}, la barre d'action 4 pixels sous les 3 rangées.
     */
    public void layoutInventory(int firstRow) {
        // Only the client moves its slots; server positions are never used for drawing.
        if (level != null) return;
        for (int index = deviceSlots; index < slots.size(); ++index) {
            // Offsets 0 to 26 are the three main rows, and anything higher is the hotbar at
            // firstRow + 58; offset 20, for example, lands at firstRow + 36.
            int offset = index - deviceSlots;
            Slot old = slots.get(index);
            Slot moved = new Slot(
                inventory, old.getContainerSlot(), old.x,
                firstRow + (offset < 27 ? offset / 9 * 18 : 58)
            );
            // Le slot remplacé garde l'index attribué par addSlot.
            moved.index = old.index;
            slots.set(index, moved);
        }
    }

    /** Ouvre le menu de l'appareil, réservé à son propriétaire vivant et hors spectateur. */
    public static void openDevice(ServerPlayer player, FrequencyEndpoint endpoint, BlockPos pos) {
        // Only the living, non-spectator owner may open it; anyone else gets an action-bar
        // message.
        if (!player.getUUID().equals(endpoint.owner()) || player.isSpectator()
            || !player.isAlive()) {
            player.displayClientMessage(
                Component.translatable("gui.industrial_facilities.frequency.owner_only"), true
            );
            return;
        }
        int slots = endpoint.slots();
        ServerLevel level = player.serverLevel();
        // Titre court pour plusieurs emplacements, "slots" pour un seul.
        player.openMenu(new SimpleMenuProvider(
            (id, inventory, viewer) -> new FrequencyMenu(
                id, inventory, slots, level, endpoint, pos
            ), Component.translatable(
                "gui.industrial_facilities.frequency."
                    + (slots > 1 ? "short_title" : "slots")
            )
        ), buffer -> buffer.writeByte(slots));
    }

    @Override
    public boolean stillValid(Player player) {
        if (level == null) return true; // côté client : seul le serveur valide
        // The server requires the same level, a living non-spectator within 8 blocks of the anchor
        // centre (64 squared), ownership, and a device that still resolves to the same record.
        return player.level() == level && player.isAlive() && !player.isSpectator()
            && !(player.distanceToSqr(anchor.getCenter()) > 64.0D)
            && player.getUUID().equals(endpoint.owner())
            && endpoint.online(level);
    }

    /** Fait passer le chip de l'emplacement au mode suivant. */
    @Override
    public boolean clickMenuButton(Player player, int slot) {
        // The button id is the device slot index; the client side always refuses.
        if (level == null || !stillValid(player) || slot < 0 || slot >= deviceSlots) {
            return false;
        }
        ItemStack stack = chips.getItem(slot);
        FrequencyChip chip = FrequencyChip.read(stack);
        // The mode only advances for an encoded chip the owner may use, and broadcastChanges
        // pushes the new stack to the client.
        if (chip == null || !chip.permits(endpoint.owner())) return false;
        chips.setItem(slot, FrequencyChip.withMode(stack, FrequencyChip.mode(stack).next()));
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The same validity check as placement, so a shift-click from a stale menu moves nothing.
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stored = source.getItem();
        ItemStack original = stored.copy();
        // Chips leave a device slot for the inventory filling from its last slot backwards, while
        // inventory items try the device slots in order.
        if (index < deviceSlots ? !moveItemStackTo(stored, deviceSlots, slots.size(), true)
            : !moveItemStackTo(stored, 0, deviceSlots, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; otherwise the partial stack is
        // only marked changed.
        if (stored.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        source.onTake(player, stored);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server returns the borrowed container to the network.
        if (level != null) FrequencyNetwork.get(level).close(endpoint, chips);
    }
}
