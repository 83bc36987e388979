/*
 * Builds the container menu for a production machine on both sides of the connection. On the
 * server it wraps the live MachineEntity and exposes its selected recipe, progress, formed flag
 * and energy through a read-only ContainerData that the menu syncs to the client. On the client it
 * is built from the station read off the network buffer, with no entity: a plain
 * SimpleContainerData receives those synced values, and the recipe list comes from the level's
 * catalogue. Slots are added in a fixed order (machine inputs, output, 27 backpack slots, then 9
 * hotbar slots), and quickMoveStack's index ranges depend on that order.
 */
package fr.calvotia.industrialfacilities.production;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class MachineMenu extends AbstractContainerMenu {
    final MachineEntity machine; final Station station; final java.util.List<RecipeHolder<ProductionRecipe>> choices; final ContainerData status;

    /**
     * Client-side constructor: the station comes from the buffer and the machine stays null.
     */
    MachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) { this(id, inv, null, buf.readEnum(Station.class)); }
    /**
     * Server-side constructor: the station is taken from the entity.
     */
    MachineMenu(int id, Inventory inv, MachineEntity entity) { this(id, inv, entity, entity.station); }

    private MachineMenu(int id, Inventory inv, MachineEntity entity, Station type) {
        super(ProductionContent.menu, id); machine=entity; station=type;
        // Clicked indices are resolved against the entity's own list on the server, so the client
        // catalogue must list recipes in the same order.
        choices = entity==null ? ProductionRecipe.catalogue(inv.player.level(),type) : entity.recipes();
        // energy is split into low and high 16-bit halves (slots 3 and 4)
        status = entity==null ? new SimpleContainerData(5) : new ContainerData() {public int getCount(){return 5;} public void set(int i,int v){} public int get(int i){return switch(i){case 0->entity.selectedIndex(); case 1->entity.progress; case 2->entity.formed?1:0; case 3->entity.energy&0xffff; case 4->entity.energy>>>16; default->0;};}};
        // Data slots reach the client as 16-bit values, which is why energy is sent as two halves.
        addDataSlots(status);
        // On the client a fresh handler of INPUTS+1 stacks stands in for the machine inventory and
        // is filled by slot sync.
        ItemStackHandler slots = entity==null ? new ItemStackHandler(MachineEntity.INPUTS+1) : entity.inventory;
        for (int i=0;i<MachineEntity.INPUTS;i++) addSlot(new SlotItemHandler(slots,i,34+19*i,67));
        // Insertion is refused, so players can only take from the output.
        addSlot(new SlotItemHandler(slots,MachineEntity.OUTPUT,176,67){public boolean mayPlace(ItemStack stack){return false;}});
        // Backpack rows use player inventory indices 9 to 35, with rows at y 110, 128 and 146.
        for (int r=0;r<3;r++) for (int c=0;c<9;c++) addSlot(new Slot(inv,c+r*9+9,31+18*c,110+r*18));
        for (int c=0;c<9;c++) addSlot(new Slot(inv,c,31+18*c,168));
    }

    /**
     * Rebuilds energy from the two halves: 70000 is sent as 4464 and 1, and 1<<16 | 4464 gives
     * 70000 again.
     */
    int energy() { return status.get(4)<<16 | status.get(3)&0xffff; }

    /**
     * With no machine (client side) the menu stays open; on the server the entity must still sit
     * at its position and the player must be within 4 blocks.
     */
    @Override public boolean stillValid(Player player) { return machine==null || !machine.isRemoved() && player.level().getBlockEntity(machine.getBlockPos())==machine && player.canInteractWithBlock(machine.getBlockPos(),4.0); }
    /**
     * The reference check accepts a click only while machine.recipes() returns the same list
     * object that was captured when the menu opened.
     */
    @Override public boolean clickMenuButton(Player player,int index) { return machine!=null && stillValid(player) && choices==machine.recipes() && machine.select(index); }

    @Override public ItemStack quickMoveStack(Player player,int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source=slot.getItem(), original=source.copy();
        // Machine slots move stacks into the player slots, filling from the end (hotbar first);
        // player slots move stacks only into the input slots.
        if (!(index<=MachineEntity.OUTPUT ? moveItemStackTo(source,MachineEntity.OUTPUT+1,slots.size(),true) : moveItemStackTo(source,0,MachineEntity.INPUTS,false))) return ItemStack.EMPTY;
        // Returns the untouched copy so the caller can tell something moved; the EMPTY return
        // above means nothing moved.
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player,source); return original;
    }
}
