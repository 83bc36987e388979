/*
 * Handheld extinguisher whose behaviour is delegated to procedures. Starting use keeps the item in
 * use, and each use tick runs the spray procedure, followed by a sound driven by a counter.
 * Releasing runs the stop procedure, and crafting runs the crafted procedure on the new stack. A
 * sneaking click on a horizontal face passes placement to the placed extinguisher's block item
 * instead of spraying.
 */
package fr.calvotia.industrialfacilities.item;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModSounds;
import fr.calvotia.industrialfacilities.procedures.ExtinguisherEveryTickWhileUsingItemProcedure;
import fr.calvotia.industrialfacilities.procedures.ExtinguisherItemIsCraftedsmeltedProcedure;
import fr.calvotia.industrialfacilities.procedures.ExtinguisherOnPlayerStoppedUsingProcedure;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Extincteur. Held use sprays while "tank" (custom data, 0..6400) lasts; sneaking on the side of
 * a wall hangs it there as the placed extinguisher, which keeps the tank.
 */
public class ExtinguisherItem extends Item {
	public ExtinguisherItem() {
		super(new Item.Properties().stacksTo(1));
	}

	/**
	 * A long use duration, so using lasts as long as the button is held and only ends on release,
	 * which calls releaseUsing.
	 */
	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity entity) {
		return 72000;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level world, Player entity, InteractionHand hand) {
		// Use always starts, whatever the stack's tank value. Nothing here checks the tank before
		// starting.
		entity.startUsingItem(hand);
		// sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
		// server.
		return InteractionResultHolder.sidedSuccess(entity.getItemInHand(hand), world.isClientSide());
	}

	@Override
	public void onUseTick(Level world, LivingEntity entity, ItemStack itemstack, int count) {
		ExtinguisherEveryTickWhileUsingItemProcedure.execute(world, entity.getX(), entity.getY(), entity.getZ(), entity, itemstack);
		// The procedure counts soundTick up while it sprays; the spray sound restarts every 10.
		if (!world.isClientSide() && itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("soundTick") % 10 == 1)
			world.playSound(null, entity.blockPosition(), IndustrialFacilitiesModSounds.EXTINGUISHER_SPRAY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	@Override
	public void releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		ExtinguisherOnPlayerStoppedUsingProcedure.execute(itemstack);
	}

	@Override
	public void onCraftedBy(ItemStack itemstack, Level world, Player entity) {
		super.onCraftedBy(itemstack, world, entity);
		// The base behaviour runs first, then the procedure receives the freshly crafted stack
		// itself.
		ExtinguisherItemIsCraftedsmeltedProcedure.execute(itemstack);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Player player = context.getPlayer();
		// The placed extinguisher's block item does the placing; the block reads the tank from
		// this stack, and the stack is used up.
		if (player != null && player.isShiftKeyDown() && context.getClickedFace().getAxis().isHorizontal()
				&& IndustrialFacilitiesModItems.EXTINGUISHER_PLACED.get() instanceof BlockItem placed)
			return placed.place(new BlockPlaceContext(context));
		return InteractionResult.PASS;
	}
}
