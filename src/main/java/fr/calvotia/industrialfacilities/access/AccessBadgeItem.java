/*
 * Item class for the badges. Each badge stacks to one, and its tooltip gets the lines that
 * AccessBadges.describe builds from the stack, added after the vanilla lines.
 */
package fr.calvotia.industrialfacilities.access;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Base of the four badge items (blank, encoded, master, limited). The codes, master level and
 * remaining uses live in the stack's custom data and are read through {@link AccessBadges}.
 */
public class AccessBadgeItem extends Item {
    public AccessBadgeItem() {
        // A stack size of 1 keeps each badge's own custom data on a single item.
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.addAll(AccessBadges.describe(stack));
    }
}
