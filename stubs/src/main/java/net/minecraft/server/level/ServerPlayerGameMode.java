// Stand-in for Minecraft's ServerPlayerGameMode, written for this project from the way the mod calls it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * A player's game mode and the actions a player does on the server, in the game's order:
 * right click on a block ({@link #useItemOn}, then {@link #useItem}), using an item in the air,
 * left click ({@link #leftClickBlock}) and breaking ({@link #destroyBlock}).
 */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private Mode mode = Mode.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        mode.updateAbilities(player.getAbilities());
    }

    /** The game modes (the game's GameType). */
    public enum Mode {
        SURVIVAL,
        CREATIVE,
        SPECTATOR;

        /**
         * Only instabuild, invulnerable and mayBuild are set here; Minecraft's GameType also sets
         * mayfly and flying.
         */
        void updateAbilities(Abilities abilities) {
            abilities.instabuild = this == CREATIVE;
            abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
            abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
        }
    }

    public Mode getGameModeForPlayer() {
        return mode;
    }

    /**
     * Only the field and the abilities change here; Minecraft's version also sends the new mode to
     * the clients.
     */
    public boolean changeGameModeForPlayer(Mode mode) {
        if (mode == this.mode) return false;
        this.mode = mode;
        mode.updateAbilities(player.getAbilities());
        return true;
    }

    public boolean isCreative() {
        return mode == Mode.CREATIVE;
    }

    /**
     * Empty body here; Minecraft's tick advances the game-mode tick counter and block-breaking
     * progress.
     */
    public void tick() {
    }

    private Level level() {
        return player.level();
    }

    /**
     * A right click on a block as the client sends it: for each hand, the block/item use on the
     * block, and when that does not consume the click, the item's use in the air.
     */
    public InteractionResult rightClickBlock(BlockHitResult hit) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = useItemOn(player, level(), stack, hand, hit);
            if (result.consumesAction() || result == InteractionResult.FAIL) return result;
            if (!stack.isEmpty()) {
                result = useItem(player, level(), stack, hand);
                if (result.consumesAction()) return result;
            }
        }
        return InteractionResult.PASS;
    }

    /** A right click in the air: each hand's item use until one consumes it. */
    public InteractionResult rightClickAir() {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            InteractionResult result = useItem(player, level(), stack, hand);
            if (result.consumesAction()) return result;
        }
        return InteractionResult.PASS;
    }

    /**
     * RightClickBlock (cancellable), then the block's useItemOn (skipped when sneaking with an
     * item in a hand), then useWithoutItem on PASS_TO_DEFAULT_BLOCK_INTERACTION (main hand), then
     * the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        NeoForge.EVENT_BUS.post(event);
        // Only cancellation is read; the event's useBlock and useItem choices are ignored here,
        // unlike NeoForge.
        if (event.isCanceled()) return event.getCancellationResult();
        if (mode == Mode.SPECTATOR) return InteractionResult.PASS;
        boolean holdsItem = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holdsItem)) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }

    /** The item's use (in the air or after a block did not take the click). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // No RightClickItem event is posted and creative count or damage is not restored here,
        // unlike NeoForge's useItem.
        if (mode == Mode.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount(), damage = stack.getDamageValue();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result == stack && result.getCount() == count && result.getUseDuration(player) <= 0 && result.getDamageValue() == damage)
            return holder.getResult();
        if (holder.getResult() == InteractionResult.FAIL && result.getUseDuration(player) > 0 && !player.isUsingItem())
            return holder.getResult();
        if (stack != result) player.setItemInHand(hand, result);
        if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return holder.getResult();
    }

    /** Left click on a block: LeftClickBlock (START, cancellable), the block's attack; creative breaks it. */
    public boolean leftClickBlock(BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        BlockState state = level().getBlockState(pos);
        if (!state.isAir()) state.attack(level(), pos, player);
        if (isCreative()) destroyBlock(pos);
        return true;
    }

    /**
     * Breaking: BreakEvent (cancellable; pre-cancelled for spectator and adventure players),
     * then the block's onDestroyedByPlayer (playerWillDestroy and removal).
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = level();
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (!player.mayBuild() || state.isAir()) event.setCanceled(true);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        // Items never drop here, since playerDestroy is never called, unlike Minecraft, which
        // drops when harvesting.
        state.onDestroyedByPlayer(level, pos, player, !isCreative(), level.getFluidState(pos));
        return true;
    }
}
