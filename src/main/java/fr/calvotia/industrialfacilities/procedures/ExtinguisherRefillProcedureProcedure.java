/*
 * Single static procedure that writes the full tank value into the custom data of an entity's
 * main-hand stack and clears its damage.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ExtinguisherRefillProcedureProcedure {
	/**
	 * Fills the extinguisher held in the main hand to 6400 and clears its damage. Anything else in
	 * the hand, a null entity or an entity without hands is left alone.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Non-living entities get the empty stack, whose item never equals the extinguisher, so
		// nothing happens for them.
		ItemStack itemstack = entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY;
		if (itemstack.getItem() == IndustrialFacilitiesModItems.EXTINGUISHER.get()) {
			{
				String _tagName = "tank";
				double _tagValue = 6400;
				// CustomData.update copies the tag, applies the change and stores it back, so the
				// other entries of the tag are kept.
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
			}
			itemstack.setDamageValue(0);
		}
	}
}
