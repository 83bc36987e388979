/*
 * Keeps a terminal pair's state in the lower half's entity: placing player, AccessRegistry code, a
 * per-instance id, access level, door open time and reader screen state. On the server it
 * refreshes the screen state each tick and, once a second, reports to SupervisionData and checks
 * or retries assembly through AccessTerminalBlock. Changes are published through sync, which
 * saves, mirrors the access flag onto both blocks' ACCESS_GRANTED state and sends an update tag
 * that also carries lockdown status and screen expiry.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class AccessTerminalEntity extends BlockEntity {
    public static final int DEFAULT_OPEN_SECONDS = 5;
    public static final int MAX_OPEN_SECONDS = 300;
    private int openSeconds = DEFAULT_OPEN_SECONDS;
    public UUID creator;
    /**
     * Key of this terminal's AccessRegistry entry; null until ensureCode and again after
     * invalidate.
     */
    public UUID terminalId;
    /**
     * Keys the lockdown, frequency and supervision records; invalidate replaces it, so records
     * filed under the old id no longer match.
     */
    public UUID instanceId = UUID.randomUUID();
    public boolean encoder, bank;
    public int accessLevel = 1;
    /**
     * Expiry from AccessDoorService.readerScreen; not written to disk, only sent to clients in the
     * update tag when positive.
     */
    private long screenUntil;
    public boolean accessGranted;
    private boolean clientLockedDown;

    public AccessTerminalEntity(BlockPos p, BlockState s) {
        super(AccessContent.TYPE, p, s);
        encoder = s.getBlock() instanceof AccessTerminalBlock b && b.encoder;
        bank = s.getBlock() instanceof AccessTerminalBlock b && b.bank;
    }

    public String code() { return terminalId == null ? "" : terminalId.toString(); }
    public boolean isOwner(Player p) { return creator != null && creator.equals(p.getUUID()); }
    public boolean isLockedDown() {
        if (level instanceof ServerLevel serverLevel) return TerminalControlData.get(serverLevel).locked(instanceId);
        // Client side relies on the status sent with the update tag
        return clientLockedDown;
    }

    public boolean canInteract(Player player) {
        if (!isLockedDown()) return true;
        player.displayClientMessage(Component.translatable("gui.industrial_facilities.terminal_control.locked"), true);
        return false;
    }

    /**
     * Accepts either half and returns the lower half's entity, or null when the block is
     * unassembled, a needed chunk is unloaded or the pair fails validPair.
     */
    public static AccessTerminalEntity resolve(Level l, BlockPos p) {
        if (!l.hasChunkAt(p)) return null;
        BlockState s = l.getBlockState(p);
        if (!(s.getBlock() instanceof AccessTerminalBlock) || !s.getValue(AccessTerminalBlock.ASSEMBLED)) return null;
        BlockPos lower = s.getValue(AccessTerminalBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? p.below() : p;
        if (!l.hasChunkAt(lower) || !l.hasChunkAt(lower.above())) return null;
        if (!(l.getBlockEntity(lower) instanceof AccessTerminalEntity be)) return null;
        return AccessTerminalBlock.validPair(l, lower) ? be : null;
    }

    public boolean setAccessLevel(Player player, int level) {
        // Only the owner of a reader may set it, on the server, within 1 to 5, so 0 or 6 is
        // refused; put is called so the registry receives the new level.
        if (!(getLevel() instanceof ServerLevel server) || encoder || bank || !isOwner(player) || level < 1 || level > 5) return false;
        accessLevel = level; AccessRegistry.get(server.getServer()).put(this); sync(); return true;
    }


    public int openSeconds() { return openSeconds; }
    public boolean setOpenSeconds(Player player, int seconds) {
        // Same rules as setAccessLevel, plus a refusal while locked down; e.g. 301 is refused
        // rather than clamped.
        if (!(level instanceof ServerLevel) || encoder || bank || !isOwner(player) || isLockedDown()
                || seconds < 1 || seconds > MAX_OPEN_SECONDS) return false;
        openSeconds = seconds; sync(); return true;
    }

    public int linkedCount() {
        if (!(getLevel() instanceof ServerLevel server) || terminalId == null) return 0;
        AccessRegistry.Entry e = AccessRegistry.get(server.getServer()).find(terminalId);
        // Zero on the client, before a code exists or without a registry entry; otherwise the size
        // of AccessDoorService's door list for the entry.
        return e == null ? 0 : AccessDoorService.doors(server, e).size();
    }

    public boolean clearLinks(Player player) {
        if (!(getLevel() instanceof ServerLevel server) || !isOwner(player) || terminalId == null) return false;
        AccessRegistry.get(server.getServer()).clearLinks(terminalId);
        screenUntil = 0;
        accessGranted = false;
        sync();
        return true;
    }

    public UUID ensureCode() {
        // The id is created only once; the registry put runs on every server call, so a call also
        // re-registers an existing code.
        if (terminalId == null) { terminalId = UUID.randomUUID(); sync(); }
        if (getLevel() instanceof ServerLevel server) AccessRegistry.get(server.getServer()).put(this);
        return terminalId;
    }

    public void invalidate() {
        if (getLevel() instanceof ServerLevel server) {
            // Server-side records are dropped first, while the old ids are still set.
            FrequencyNetwork.remove(server, instanceId, worldPosition);
            if (terminalId != null) AccessRegistry.get(server.getServer()).remove(terminalId);
            TerminalControlData.get(server).remove(server, instanceId);
            SupervisionData.get(server).removeTerminal(instanceId);
        }
        terminalId = null; instanceId = UUID.randomUUID(); screenUntil = 0; accessGranted = false; sync();
    }

    public long screenUntil() { return screenUntil; }

    protected final void updateScreenState(boolean granted, long until) {
        // Returns without syncing when nothing changed; the tick calls this every tick, so
        // otherwise each tick would save and send a block update.
        if (accessGranted == granted && screenUntil == until) return;
        accessGranted = granted;
        screenUntil = until;
        sync();
    }

    public void updateAccessState() {
        if (!(level instanceof ServerLevel)) return;
        AccessDoorService.ReaderScreen screen = AccessDoorService.readerScreen(this);
        updateScreenState(screen.granted(), screen.until());
    }

    public void sync() {
        setChanged();
        syncReaderMaterialState();
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    // Mirrors the lower half's access state onto the ACCESS_GRANTED property of both halves
    private void syncReaderMaterialState() {
        if (!(level instanceof ServerLevel) || !getBlockState().hasProperty(AccessTerminalBlock.ACCESS_GRANTED)) return;
        BlockState state = getBlockState();
        // Only the lower half decides, so an upper entity's own accessGranted never reaches the
        // blocks.
        if (state.getValue(AccessTerminalBlock.HALF) != DoubleBlockHalf.LOWER) return;
        // Encoder, bank and unassembled blocks always show not granted.
        boolean granted = !encoder && !bank && state.getValue(AccessTerminalBlock.ASSEMBLED) && accessGranted;
        for (BlockPos pos : new BlockPos[]{worldPosition, worldPosition.above()}) {
            if (!level.hasChunkAt(pos)) continue;
            BlockState part = level.getBlockState(pos);
            // A block is rewritten only when its value differs, so an unchanged state causes no
            // block update.
            if (part.is(state.getBlock()) && part.hasProperty(AccessTerminalBlock.ACCESS_GRANTED)
                    && part.getValue(AccessTerminalBlock.ACCESS_GRANTED) != granted) {
                level.setBlock(pos, part.setValue(AccessTerminalBlock.ACCESS_GRANTED, granted), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        syncReaderMaterialState();
        // Only an assembled lower half with a code is put into the registry on load, one entry per
        // pair.
        if (level instanceof ServerLevel server && terminalId != null
                && getBlockState().getValue(AccessTerminalBlock.ASSEMBLED)
                && getBlockState().getValue(AccessTerminalBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER)
            AccessRegistry.get(server.getServer()).put(this);
    }

    public static void tick(Level l, BlockPos p, BlockState s, AccessTerminalEntity be) {
        if (l instanceof ServerLevel && s.getValue(AccessTerminalBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
            be.updateAccessState();
            be.syncReaderMaterialState();
        }
        // Periodic work runs once per second, staggered by position
        if (l instanceof ServerLevel server && s.getValue(AccessTerminalBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                && s.getValue(AccessTerminalBlock.ASSEMBLED) && (l.getGameTime() + p.asLong()) % 20 == 0) {
            SupervisionData.get(server).refresh(server, be);
        }
        if (!(l instanceof ServerLevel) || (l.getGameTime() + p.asLong()) % 20 != 0) return;
        // An assembled block checks its structure only when its partner's chunk is loaded; an
        // unassembled one retries as a lower half and as an upper half.
        if (s.getValue(AccessTerminalBlock.ASSEMBLED) && l.hasChunkAt(s.getValue(AccessTerminalBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? p.above() : p.below())) AccessTerminalBlock.checkStructure(l, p, s);
        else if (!s.getValue(AccessTerminalBlock.ASSEMBLED)) {
            AccessTerminalBlock.tryAssemble(l, p);
            AccessTerminalBlock.tryAssemble(l, p.below());
        }
    }

    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        // The saved tag omits ScreenUntil and the lockdown flag; creator and code are written only
        // when set.
        if (creator != null) t.putUUID("Creator", creator);
        if (terminalId != null) t.putUUID("TerminalId", terminalId);
        t.putUUID("InstanceId", instanceId); t.putInt("AccessLevel", accessLevel); t.putInt("OpenSeconds", openSeconds);
        t.putBoolean("AccessGranted", accessGranted);
    }
    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        creator = t.hasUUID("Creator") ? t.getUUID("Creator") : null;
        terminalId = t.hasUUID("TerminalId") ? t.getUUID("TerminalId") : null;
        instanceId = t.hasUUID("InstanceId") ? t.getUUID("InstanceId") : UUID.randomUUID();
        accessLevel = Math.clamp(t.getInt("AccessLevel"), 1, 5);
        // Saved values are clamped, e.g. 500 loads as 300; an absent key gives the default 5.
        openSeconds = t.contains("OpenSeconds") ? Math.clamp(t.getInt("OpenSeconds"), 1, MAX_OPEN_SECONDS) : DEFAULT_OPEN_SECONDS;
        // ScreenUntil and LockdownDisabled exist only in update tags, so loading from disk sets
        // screenUntil to 0 and clientLockedDown to false.
        screenUntil = t.getLong("ScreenUntil"); accessGranted = t.getBoolean("AccessGranted");
        clientLockedDown = t.getBoolean("LockdownDisabled");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save plus lockdown status and, when positive, the screen
        // expiry.
        CompoundTag tag = withLockdownStatus(saveWithoutMetadata(registries));
        if (screenUntil > 0) tag.putLong("ScreenUntil", screenUntil);
        return tag;
    }

    protected final CompoundTag withLockdownStatus(CompoundTag tag) {
        tag.putBoolean("LockdownDisabled", isLockedDown());
        return tag;
    }

    @Override public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
