/*
 * A pliers item that changes the PANELLED state of industrial barrier blocks whose STACKED state
 * is set. useOn first checks the clicked block with accepts, then checks the player's build
 * permission for that position and face. Only on the server does it cycle the property and play a
 * sound; the client returns success without changing the block.
 */
package fr.calvotia.industrialfacilities.item;

import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BarrierPliersItem extends Item {
    public BarrierPliersItem() {
        super(new Properties().stacksTo(1));
    }

    /**
     * Any block that is not a stacked industrial barrier makes useOn pass, so other handlers can
     * still act on the click.
     */
    public static boolean accepts(BlockState state) {
        return state.getBlock() instanceof IndustrialBarrierBlock
                && state.getValue(IndustrialBarrierBlock.STACKED);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (!accepts(state)) {
            return InteractionResult.PASS;
        }
        Player player = context.getPlayer();
        // A missing player, or one who may not build or use the item at this face, fails the
        // interaction rather than passing it on.
        if (player == null || !player.mayBuild() || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())) {
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide()) {
            // cycle moves PANELLED to its next allowed value, and setBlockAndUpdate stores the new
            // state and notifies neighbours.
            level.setBlockAndUpdate(pos, state.cycle(IndustrialBarrierBlock.PANELLED));
            level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.25F);
        }
        // Returns success on both sides so the client also treats the click as handled.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.industrial_facilities.barrier_pliers.use").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.industrial_facilities.barrier_pliers.targets").withStyle(ChatFormatting.GRAY));
    }
}
