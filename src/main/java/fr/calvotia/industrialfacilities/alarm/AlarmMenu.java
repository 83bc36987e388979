/*
 * Carries one alarm's settings and the sound catalogue to the settings screen. The server builds
 * it straight from the block entity and keeps that entity. The client builds it from the buffer
 * that AlarmBlockEntity.writeMenu wrote and keeps no entity. Changes come back through apply,
 * which checks them again before configuring the alarm.
 */
package fr.calvotia.industrialfacilities.alarm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AlarmMenu extends AbstractContainerMenu {
    public record Choice(String id, String name, ResourceLocation sound) {}
    public final BlockPos pos;
    public final List<Choice> choices;
    public final String selected;
    public final int range;
    public final boolean fireAlarm;
    /**
     * Null on the client copy, where apply does nothing.
     */
    private final AlarmBlockEntity alarm;

    public AlarmMenu(int id, Inventory inv, AlarmBlockEntity be) {
        super(AlarmContent.MENU, id);
        alarm = be;
        pos = be.getBlockPos();
        selected = be.soundId();
        range = be.range();
        fireAlarm = be.fireAlarm();
        choices = AlarmConfig.entries().stream().map(e -> new Choice(e.id(), e.name(), e.sound())).toList();
    }

    /**
     * Reads in exactly the order AlarmBlockEntity.writeMenu writes.
     */
    public AlarmMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(AlarmContent.MENU, id);
        alarm = null;
        pos = buf.readBlockPos();
        selected = buf.readUtf(48);
        range = buf.readVarInt();
        fireAlarm = buf.readBoolean();
        int count = buf.readVarInt();
        // The same limit used by AlarmConfig; reject malformed packets
        // before allocating from an untrusted count.
        if (count < 1 || count > 128) throw new IllegalArgumentException("Invalid alarm catalogue size");
        List<Choice> list = new ArrayList<>();
        for (int i = 0; i < count; i++)
            list.add(new Choice(buf.readUtf(48), buf.readUtf(80), buf.readResourceLocation()));
        choices = List.copyOf(list);
    }

    /**
     * The player must be alive, the chunk loaded and the position still an alarm. On the server it
     * must be the same instance, so a replaced block closes the menu. The player must also be
     * within 8 blocks of the centre (64 is 8 squared).
     */
    @Override public boolean stillValid(Player p) {
        return p.isAlive()
            && p.level().hasChunkAt(pos)
            && p.level().getBlockEntity(pos) instanceof AlarmBlockEntity current
            && (alarm == null || current == alarm)
            && p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64;
    }

    /** Server-side authority for the selected sound, radius and fire alarm toggle. */
    public void apply(String id, int radius, boolean fireAlarm, Player player) {
        // An out-of-range radius is rejected here rather than clamped. For example, 200 changes
        // nothing, and the menu stays open.
        if (alarm != null && stillValid(player) && AlarmConfig.find(id) != null
                && radius >= 1 && radius <= AlarmConfig.MAX_RANGE) {
            alarm.configure(id, radius, fireAlarm);
            // Persist the settings, then close the interface.
            player.closeContainer();
        }
    }

    /**
     * The menu has no slots, so shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
}
