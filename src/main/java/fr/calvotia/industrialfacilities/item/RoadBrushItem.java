/*
 * A brush item that rotates road marking blocks in place, with text markings excluded. useOn
 * checks the clicked block with accepts and the player's build permission, then on the server
 * replaces the block with the result of rotated and plays a sound. rotated handles two kinds of
 * marking: rotatable markings step a sixteen-value ROTATION property, while other markings turn a
 * quarter step through the block state's own rotate. Sneaking reverses the direction in both
 * cases. rotated returns the state unchanged for blocks that accepts rejects, so callers can pass
 * it any state.
 */
package fr.calvotia.industrialfacilities.item;

import fr.calvotia.industrialfacilities.road.RoadMarkingBlock;
import fr.calvotia.industrialfacilities.road.RoadRotatableMarkingBlock;
import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class RoadBrushItem extends Item {
    public RoadBrushItem() {
        super(new Properties().stacksTo(1));
    }

    public static boolean accepts(BlockState state) {
        // Text markings are left out even though they are road markings, so they keep their
        // orientation.
        return state.getBlock() instanceof RoadMarkingBlock && !(state.getBlock() instanceof RoadTextMarkingBlock);
    }

    public static BlockState rotated(BlockState state, boolean reversed) {
        if (!accepts(state)) {
            return state;
        }
        if (state.getBlock() instanceof RoadRotatableMarkingBlock) {
            // floorMod keeps ROTATION in 0 to 15 in both directions: 15 forward gives floorMod(16,
            // 16) = 0, and 0 reversed gives floorMod(-1, 16) = 15.
            return state.setValue(RoadRotatableMarkingBlock.ROTATION, Math.floorMod(state.getValue(RoadRotatableMarkingBlock.ROTATION) + (reversed ? -1 : 1), 16));
        }
        // Other markings turn a quarter step, clockwise by default and counterclockwise when
        // reversed.
        return state.rotate(reversed ? Rotation.COUNTERCLOCKWISE_90 : Rotation.CLOCKWISE_90);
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
        // interaction instead of passing it on.
        if (player == null || !player.mayBuild() || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())) {
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide) {
            // Holding shift reverses the rotation direction.
            level.setBlockAndUpdate(pos, rotated(state, player.isShiftKeyDown()));
            level.playSound(null, pos, SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 0.4F, 1.2F);
        }
        // Returns success on both sides, while the block itself changes only on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.industrial_facilities.road_brush.rotate").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.industrial_facilities.road_brush.targets").withStyle(ChatFormatting.GRAY));
    }
}
