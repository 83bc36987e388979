/*
 * Adds one path to the shared access terminal: any held item that FrequencyEncoding.accepts
 * approves for index 0 goes to the terminal menu instead of the parent's item handling. On the
 * server, the terminal entity is found from the clicked position and AccessMenus opens with the
 * hand that was used. If no terminal is found, the player gets an action-bar message asking them
 * to stack two terminal blocks of the same type.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ui.AccessMenus;
import fr.calvotia.industrialfacilities.frequency.FrequencyEncoding;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * « Terminal encodeur » : encode, limite, renomme et efface les badges ; son onglet fréquence
 * encode les puces.
 *
 * <p>La logique est partagée via
 * {@link fr.calvotia.industrialfacilities.access.AccessTerminalBlock}.
 */
public class TerminalEncoderBlock extends AccessTerminalBlock {
    public TerminalEncoderBlock() {
        // true marks the encoder: the menu opens for any player.
        super(true);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Badges, wallets and other items keep the shared behaviour.
        if (!FrequencyEncoding.accepts(0, stack)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        // The client reports success straight away; only the server finds the terminal and opens
        // the menu.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // null means no complete terminal stands at this position. In that case the player gets
        // the stacking message instead of a menu.
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level, pos);
        // A held blank chip opens the frequency tab and goes into its blank slot.
        if (terminal == null) player.displayClientMessage(Component.literal("Empilez deux blocs de terminal du même type."), true);
        else AccessMenus.open(player, terminal, hand);
        // CONSUME on the server, whether or not the menu opened, so the use does not pass on to
        // other handling.
        return ItemInteractionResult.CONSUME;
    }
}
