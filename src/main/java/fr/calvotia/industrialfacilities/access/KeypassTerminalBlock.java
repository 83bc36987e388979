/*
 * PIN terminal block that creates a KeypassTerminalEntity. On the server, an empty-hand click
 * opens the keypass menu for the terminal pair that AccessTerminalEntity.resolve returns. Held
 * items never act on it: useItemOn passes every click on, so the same path runs whatever the
 * player holds. When resolve yields no keypass terminal, the player is told to assemble the pair
 * instead.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.access.ui.KeypassMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * PIN terminal: the manager (true) sets the PIN of the readers bound to it, a reader (false)
 * checks a typed PIN. Both open the keypass menu of the assembled pair.
 */
public class KeypassTerminalBlock extends AccessTerminalBlock {
    public KeypassTerminalBlock(boolean manager) {
        // The manager flag travels as the encoder flag; KeypassTerminalEntity.manager() reads it.
        super(manager);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KeypassTerminalEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server resolves the pair and opens the menu; KeypassMenus.open checks range,
        // lockdown and, for a manager, ownership.
        if (player instanceof ServerPlayer serverPlayer) {
            // resolve can return another kind of terminal entity or nothing; only a
            // KeypassTerminalEntity opens the menu.
            if (AccessTerminalEntity.resolve(level, pos) instanceof KeypassTerminalEntity terminal) {
                KeypassMenus.open(serverPlayer, terminal);
            } else {
                // Passing true shows the hint above the hotbar instead of in chat.
                player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.assemble"), true);
            }
        }
        // sidedSuccess returns SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Badges and other held items do nothing here; the click falls through to useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
