/*
 * Turns two blocks of the same kind, stacked by the same player, into an assembled lower and upper
 * pair; only a valid pair reacts to clicks. Placement and the entity's once-per-second tick call
 * tryAssemble, while checkStructure and onRemove undo assembly and invalidate the entities when
 * the pair breaks. Interactions go through AccessTerminalEntity.resolve, which yields the lower
 * half's entity, so that entity holds the pair's state. The encoder and bank flags decide whether
 * a click opens AccessMenus or checks a badge.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.access.ui.AccessMenus;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModSounds;
import fr.calvotia.industrialfacilities.item.BadgeWalletItem;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AccessTerminalBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");
    /**
     * Written onto both halves by the lower entity's syncReaderMaterialState; it stays false for
     * encoder and bank terminals and for unassembled blocks.
     */
    public static final BooleanProperty ACCESS_GRANTED = BooleanProperty.create("access_granted");
    /**
     * Only meaningful while ASSEMBLED: disassembly resets it to LOWER, so a lone block reads as a
     * lower half.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * Copied into each entity when it is created; either flag makes clicks open AccessMenus for
     * any player instead of checking badges.
     */
    public final boolean encoder;
    public final boolean bank;

    public AccessTerminalBlock(boolean encoder) {
        this(encoder, false);
    }

    public AccessTerminalBlock(boolean encoder, boolean bank) {
        super(BlockBehaviour.Properties.of()
                .strength(3.0F, 20.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .dynamicShape()
                .lightLevel(state -> 4));
        this.encoder = encoder;
        this.bank = bank;
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(ASSEMBLED, false).setValue(ACCESS_GRANTED, false).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, ASSEMBLED, ACCESS_GRANTED, HALF);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The front faces the placing player: someone looking north places a south-facing
        // terminal.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        return new AccessTerminalEntity(p, s);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
        return t == AccessContent.TYPE ? (level, pos, state, blockEntity) -> AccessTerminalEntity.tick(level, pos, state, (AccessTerminalEntity) blockEntity) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // Assembled halves are a 12 by 12 pixel column from 2 to 14; the lower is 16 pixels tall
        // and the upper 12.8, so a pair stands 28.8 pixels, about 1.8 blocks. Unassembled blocks
        // are full cubes.
        return s.getValue(ASSEMBLED) ? Block.box(2.0, 0.0, 2.0, 14.0, s.getValue(HALF) == DoubleBlockHalf.LOWER ? 16.0 : 12.8, 14.0) : Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return getShape(s, l, p, c);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState s) {
        return PushReaction.BLOCK;
    }

    @Override
    public void setPlacedBy(Level l, BlockPos p, BlockState s, LivingEntity e, ItemStack item) {
        super.setPlacedBy(l, p, s, e, item);
        // Clients, non-player placers and a missing entity stop here; such blocks keep a null
        // creator, which tryAssemble never accepts.
        if (l.isClientSide || !(e instanceof Player player) || !(l.getBlockEntity(p) instanceof AccessTerminalEntity be)) return;
        be.creator = player.getUUID();
        be.sync();
        // The placed block may be either the lower or the upper half of a pair
        tryAssemble(l, p);
        tryAssemble(l, p.below());
    }

    /**
     * Expects p to be the lower position: both blocks must be this same terminal, both ASSEMBLED,
     * in lower-then-upper order and facing the same way. Chunks are not checked here, so callers
     * check loading first.
     */
    public static boolean validPair(Level l, BlockPos p) {
        BlockState lower = l.getBlockState(p), upper = l.getBlockState(p.above());
        return lower.getBlock() instanceof AccessTerminalBlock && upper.is(lower.getBlock())
                && lower.getValue(ASSEMBLED) && upper.getValue(ASSEMBLED)
                && lower.getValue(HALF) == DoubleBlockHalf.LOWER && upper.getValue(HALF) == DoubleBlockHalf.UPPER
                && lower.getValue(FACING) == upper.getValue(FACING);
    }

    public static boolean tryAssemble(Level l, BlockPos p) {
        // Server only, and both chunks must be loaded so neither state is read from an unloaded
        // area; any rejection returns false.
        if (l.isClientSide || !l.hasChunkAt(p) || !l.hasChunkAt(p.above())) return false;
        BlockState lower = l.getBlockState(p), upper = l.getBlockState(p.above());
        // Blocks already in a pair are skipped, so in a stack of three placed bottom up, the
        // lowest two assemble and the top one stays single.
        if (!(lower.getBlock() instanceof AccessTerminalBlock) || !upper.is(lower.getBlock()) || lower.getValue(ASSEMBLED) || upper.getValue(ASSEMBLED)) return false;
        // Both halves must have been placed by the same player
        if (!(l.getBlockEntity(p) instanceof AccessTerminalEntity lowerEntity)
                || !(l.getBlockEntity(p.above()) instanceof AccessTerminalEntity upperEntity)
                || lowerEntity.creator == null || !Objects.equals(lowerEntity.creator, upperEntity.creator)) {
            return false;
        }
        // The upper half takes the lower half's facing, so two blocks placed facing different ways
        // still pass validPair's facing check.
        l.setBlock(p, lower.setValue(ASSEMBLED, true).setValue(HALF, DoubleBlockHalf.LOWER), Block.UPDATE_CLIENTS);
        l.setBlock(p.above(), upper.setValue(FACING, lower.getValue(FACING)).setValue(ASSEMBLED, true).setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        lowerEntity.sync();
        upperEntity.sync();
        return true;
    }

    public static void checkStructure(Level l, BlockPos p, BlockState s) {
        if (l.isClientSide || !s.getValue(ASSEMBLED)) return;
        // validPair takes the lower position, so an upper half checks from the block below it; an
        // intact pair returns here unchanged.
        BlockPos lower = s.getValue(HALF) == DoubleBlockHalf.UPPER ? p.below() : p;
        if (validPair(l, lower)) return;
        // Only this block is reset; a partner still marked ASSEMBLED fails validPair on its own
        // check and resets the same way.
        if (l.getBlockEntity(p) instanceof AccessTerminalEntity be) be.invalidate();
        l.setBlock(p, s.setValue(ASSEMBLED, false).setValue(HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only on the server and only when the block turns into a different block, not on the
        // state changes that assembly and disassembly make through setBlock.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            // The pair's state lives in the lower entity, so removing an upper half invalidates
            // the entity below; an unassembled block invalidates its own.
            BlockPos lower = state.getValue(ASSEMBLED) && state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
            if (level.getBlockEntity(lower) instanceof AccessTerminalEntity be) be.invalidate();
            if (state.getValue(ASSEMBLED)) {
                BlockPos partnerPos = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
                BlockState partner = level.getBlockState(partnerPos);
                if (partner.is(state.getBlock()) && partner.getValue(ASSEMBLED)) {
                    if (level.getBlockEntity(partnerPos) instanceof AccessTerminalEntity be) be.invalidate();
                    level.setBlock(partnerPos, partner.setValue(ASSEMBLED, false).setValue(HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level l, BlockPos p, Player player, BlockHitResult h) {
        if (l.isClientSide) return InteractionResult.SUCCESS;
        AccessTerminalEntity be = AccessTerminalEntity.resolve(l, p);
        if (be == null) player.displayClientMessage(Component.literal("Empilez deux blocs de terminal du même type."), true);
        else {
            if (!be.canInteract(player)) return InteractionResult.CONSUME;
            // Encoder and bank terminals open the menu for any player, a reader only for its
            // owner; other players are told to present an encoded badge.
            if (be.encoder || be.bank || be.isOwner(player)) AccessMenus.open(player, be);
            else player.displayClientMessage(Component.literal("Présentez un badge encodé au lecteur."), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level l, BlockPos p, Player player, InteractionHand hand, BlockHitResult h) {
        boolean wallet = stack.getItem() instanceof BadgeWalletItem;
        // Any other item falls through to the default interaction, which for the main hand leads
        // on to useWithoutItem.
        if (!AccessBadges.isBadge(stack) && !wallet) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Off-hand calls are acknowledged without acting, so one click is handled once, with the
        // main hand, on the server.
        if (l.isClientSide || hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.SUCCESS;
        AccessTerminalEntity be = AccessTerminalEntity.resolve(l, p);
        if (be == null) player.displayClientMessage(Component.literal("Empilez deux blocs de terminal du même type."), true);
        else if (be.encoder || be.bank) AccessMenus.open(player, be);
        else {
            // A wallet is handled by BadgeWalletItem, a single badge by AccessDoorService; both
            // return an AccessBadges.Result with ok and a message.
            AccessBadges.Result result = wallet ? BadgeWalletItem.activate(player, be, stack) : AccessDoorService.activate(player, be, stack);
            if (!result.ok() && l instanceof ServerLevel server) SupervisionData.get(server).denied(server, be);
            // Messages beginning with the mod's gui prefix are translation keys; any other text is
            // shown as written.
            player.displayClientMessage(result.message().startsWith("gui.industrial_facilities.")
                            || result.message().equals("gui.industrial_facilities.badge_wallet.denied")
                            ? Component.translatable(result.message())
                            : Component.literal(result.message()), true);
            BlockPos pos = be.getBlockPos();
            // be is the lower entity, so the sound plays at the block centre 1.3 blocks above the
            // pair's base, inside the upper half.
            l.playSound(null, pos.getX() + 0.5, pos.getY() + 1.3, pos.getZ() + 0.5,
                    result.ok() ? IndustrialFacilitiesModSounds.TERMINAL_ACCESS_GRANTED.get() : IndustrialFacilitiesModSounds.TERMINAL_ACCESS_DENIED.get(),
                    SoundSource.BLOCKS, 0.6F, 1.0F);
            // After a successful badge check the held badge is replaced by
            // AccessBadges.normalize's result; wallets are left as they are.
            if (result.ok() && !wallet) player.setItemInHand(hand, AccessBadges.normalize(stack));
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
        return ItemInteractionResult.CONSUME;
    }
}
