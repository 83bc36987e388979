/*
 * A link card item, stacking to 64, whose name and tooltip come from the frequency chip data
 * stored on the stack. getName reads the chip and shows its display name through a translation
 * when there is one. automationMode reports whether the card's custom data selects automation
 * control.
 */
package fr.calvotia.industrialfacilities.item;

import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.frequency.FrequencyContent;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class TerminalLinkCardItem extends Item {
    public TerminalLinkCardItem() {
        super(new Item.Properties().stacksTo(64));
    }

    public static boolean automationMode(ItemStack stack) {
        // True only when the ControlMode string in the custom data equals "automation"; a stack
        // with no custom data gives false.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getString("ControlMode")
                .equals("automation");
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        FrequencyChip chip = FrequencyChip.read(stack);
        // With no chip, or a chip whose display name is empty, the default item name is kept;
        // otherwise the name is shown through the named_chip translation.
        String name = chip == null ? "" : FrequencyContent.displayName(stack, chip);
        return name.isEmpty()
                ? super.getName(stack)
                : net.minecraft.network.chat.Component.translatable(
                "gui.industrial_facilities.frequency.named_chip", name);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<net.minecraft.network.chat.Component> lines,
            TooltipFlag flag
    ) {
        // The whole tooltip is built by FrequencyContent from the stack.
        FrequencyContent.tooltip(stack, lines);
    }
}
