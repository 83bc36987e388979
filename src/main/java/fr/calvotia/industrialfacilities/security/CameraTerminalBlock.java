/*
 * Block of the camera terminal, built on the shared access terminal block with its constructor
 * flag false. It creates CameraTerminalEntity and ticks through the shared terminal tick, then the
 * camera entity's own server tick. A click with an empty hand, or one passed through from a held
 * item, opens the camera menu on the server or tells the player to assemble the terminal.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.access.AccessContent;
import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.camera.ui.CameraMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Terminal that edits and runs a camera program; its state lives in {@link CameraTerminalEntity}.
 */
public class CameraTerminalBlock extends AccessTerminalBlock {
    public CameraTerminalBlock() {
        super(false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CameraTerminalEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The shared terminal tick (pairing, screen) and then the program; tickServer does nothing
        // off the server.
        return type == AccessContent.TYPE ? (tickLevel, tickPos, tickState, entity) -> {
            // The shared tick always runs first in each tick, so the program sees pairing and
            // screen state already updated.
            AccessTerminalEntity.tick(tickLevel, tickPos, tickState, (AccessTerminalEntity) entity);
            if (entity instanceof CameraTerminalEntity terminal) {
                terminal.tickServer();
            }
        } : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // CameraMenus.open only opens for the owner of an unlocked, assembled terminal.
            if (AccessTerminalEntity.resolve(level, pos) instanceof CameraTerminalEntity terminal) {
                CameraMenus.open(player, terminal);
            } else {
                player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.assemble"), true);
            }
        }
        // Both sides report success, so the arm swings on the client while the server does the
        // work.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Held items are not handled here; the click falls through to useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
