/*
 * Resets the extinguisher's custom data when it is crafted. The tank is emptied and the use,
 * animation and sound counters start at 0. With the tank at 0, the every-tick procedure sprays
 * nothing until the tank holds more than 0.
 */
package fr.calvotia.industrialfacilities.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ExtinguisherItemIsCraftedsmeltedProcedure {
	public static void execute(ItemStack itemstack) {
        {
            String _tagName = "tank";
            double _tagValue = 0;
            CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
        }
        {
            String _tagName = "useTick";
            double _tagValue = 0;
            CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
        }
        {
            String _tagName = "animTick";
            double _tagValue = 0;
            CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
        }
        {
            String _tagName = "soundTick";
            double _tagValue = 0;
            CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
        }
	}
}
