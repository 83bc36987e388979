/*
 * Turns a right-click on a control terminal into either a timed door pulse or an owner-only
 * lockdown toggle, chosen by the lockdown flag fixed when the block is constructed. On the server,
 * useWithoutItem resolves the assembled terminal entity. An owner who shift-clicks opens the
 * settings menu; any other allowed click calls activate, which changes TerminalControlData and
 * then refreshes the entity's displayed state. Held items never change the outcome, because
 * useItemOn defers to the empty-hand path.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.access.ui.AccessMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Single-function door control terminal: a timed button or an owner-only lockdown toggle. */
public class ControlTerminalBlock extends AccessTerminalBlock {
    public static final String UI = "gui.industrial_facilities.terminal_control.";
    /**
     * Fixed per block; ControlTerminalEntity reads it back through lockdown() in its constructor,
     * so the block and its entity always agree on the mode.
     */
    private final boolean lockdown;

    protected ControlTerminalBlock(boolean lockdown) {
        super(false);
        this.lockdown = lockdown;
    }

    public boolean lockdown() {
        return lockdown;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ControlTerminalEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client changes nothing here; only the server resolves the entity and touches shared
        // data, while the returned result still reports success on both sides.
        if (level instanceof ServerLevel server) {
            // When the position does not resolve to a control terminal entity, the player gets the
            // "assemble" hint and nothing is activated.
            if (AccessTerminalEntity.resolve(level, pos) instanceof ControlTerminalEntity terminal) {
                // A player refused by canInteract gets no message and no effect.
                if (terminal.canInteract(player)) {
                    if (player.isShiftKeyDown()) {
                        // Shift-click means configure, and only the owner may open the menu in
                        // either mode.
                        if (terminal.isOwner(player)) {
                            AccessMenus.open(player, terminal);
                        } else {
                            player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.owner_only"), true);
                        }
                    } else {
                        activate(server, player, terminal);
                    }
                }
            } else {
                player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.assemble"), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private void activate(ServerLevel level, Player player, ControlTerminalEntity terminal) {
        // In lockdown mode even a plain activation is owner-only, whereas a button terminal can be
        // pressed by anyone canInteract lets through.
        if (lockdown && !terminal.isOwner(player)) {
            player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.owner_only"), true);
            return;
        }
        TerminalControlData data = TerminalControlData.get(level);
        // 0.6 is used for a button press and for switching lockdown on; switching it off drops to
        // 0.5 so the two states sound different.
        float pitch = 0.6F;
        String status;
        if (lockdown) {
            boolean active = data.toggle(level, terminal);
            status = active ? "lockdown_on" : "lockdown_off";
            if (!active) {
                pitch = 0.5F;
            }
        } else if (data.press(level, terminal)) {
            status = "button_pressed";
        } else {
            player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.no_door"), true);
            return;
        }
        // The state is refreshed right after the shared data changes, so the terminal's screen
        // shows the new activation at once.
        terminal.updateAccessState();
        level.playSound(null, terminal.getBlockPos(), lockdown ? SoundEvents.LEVER_CLICK : SoundEvents.STONE_BUTTON_CLICK_ON,
                SoundSource.BLOCKS, 0.4F, pitch);
        // The status is appended to UI; for example "lockdown_on" becomes the key
        // gui.industrial_facilities.terminal_control.lockdown_on.
        player.displayClientMessage(Component.translatable(UI + status), true);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Clicks made with any held item fall through to useWithoutItem, so they behave exactly
        // like empty-hand clicks.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
