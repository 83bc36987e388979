/*
 * Clears animTick when use stops, so the property provider returns its idle value of 1 instead of
 * a mid-cycle frame.
 */
package fr.calvotia.industrialfacilities.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ExtinguisherOnPlayerStoppedUsingProcedure {
	public static void execute(ItemStack itemstack) {
        {
                String _tagName = "animTick";
                double _tagValue = 0;
                CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
        }
	}
}
