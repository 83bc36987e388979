/*
 * Holds one alarm block's settings (sound ID, radius, fire-alarm flag and automation IDs). On the
 * server, it turns the block's power state into sound packets for nearby players and into an entry
 * in FireAlarmControls. tick runs updatePower every fifth call. updatePower reads redstone or
 * automation input through powered, registers or clears the fire-alarm radius, syncs the block's
 * POWERED property and then calls broadcast. broadcast starts the sound for players in range and
 * stops it for earlier listeners; listeners carries that set from one pass to the next.
 */
package fr.calvotia.industrialfacilities.alarm;

import fr.calvotia.industrialfacilities.block.AlarmBlock;
import fr.calvotia.industrialfacilities.security.AutomationOutputs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class AlarmBlockEntity extends BlockEntity {
    /**
     * Ticks between updatePower passes: with 5, tick runs it on its 1st, 6th, 11th call and so on.
     */
    private static final int BROADCAST_INTERVAL = 5;

    public UUID automationOwner;
    /**
     * A new entity gets a random ID, and loadAdditional replaces it with the saved one.
     * AutomationOutputs uses it to tell this alarm apart.
     */
    public UUID automationInstanceId = UUID.randomUUID();
    /**
     * Raw stored ID, which may match no catalogue entry; readers go through AlarmConfig.resolve,
     * which then falls back to the catalogue's first entry.
     */
    private String soundId = "";
    private int range = AlarmConfig.defaultRange();
    private boolean fireAlarm;
    private int ticks;
    /**
     * UUIDs of players sent an active signal on the last broadcast, so stop packets go only to
     * them.
     */
    private final Set<UUID> listeners = new HashSet<>();

    public AlarmBlockEntity(BlockPos pos, BlockState state) {
        super(AlarmContent.TYPE, pos, state);
    }

    /**
     * Reports the resolved entry's ID, so an unknown stored ID shows up as the catalogue's first
     * entry.
     */
    public String soundId() { return AlarmConfig.resolve(soundId).id(); }
    public int range() { return range; }
    public boolean fireAlarm() { return fireAlarm; }
    /**
     * True for a redstone signal next to the block, or, on a server level, when AutomationOutputs
     * reports the "alarm" output active for this instance; false while the entity has no level.
     */
    public boolean powered() {
        return level != null && (level.hasNeighborSignal(worldPosition)
            || level instanceof ServerLevel server
                && AutomationOutputs.active(server, worldPosition, "alarm", automationInstanceId));
    }

    /**
     * Keeps the current fire-alarm flag.
     */
    public void configure(String id, int radius) { configure(id, radius, fireAlarm); }

    public void configure(String id, int radius, boolean fireAlarm) {
        // An unknown sound ID rejects the whole call: no field changes, no save, no power update.
        if (AlarmConfig.find(id) == null) return;
        soundId = id;
        // For example, a radius of 500 becomes 128 and 0 becomes 1.
        range = Math.clamp(radius, 1, AlarmConfig.MAX_RANGE);
        this.fireAlarm = fireAlarm;
        setChanged();
        // Applies the new radius and flag right away instead of waiting for the next tick pass.
        updatePower();
    }

    public void updatePower() {
        if (!(level instanceof ServerLevel server)) return;
        boolean active = powered();
        // The radius is registered only while powered with the flag set; otherwise this position
        // is removed, so losing power or turning the flag off clears it on this pass.
        FireAlarmControls.update(server, worldPosition, range, active && fireAlarm);
        // Writes the block state only on a change, so repeated passes cause no block updates.
        if (getBlockState().getValue(AlarmBlock.POWERED) != active)
            level.setBlock(worldPosition, getBlockState().setValue(AlarmBlock.POWERED, active), Block.UPDATE_ALL);
        broadcast();
    }

    public void tick() {
        // The counter is pre-incremented, so the first call (ticks 1) already runs a pass.
        if (++ticks % BROADCAST_INTERVAL == 1) updatePower();
    }

    /**
     * Resends the active signal on every pass to each player in range, so players who walk in hear
     * the alarm within one interval.
     */
    public void broadcast() {
        if (!(level instanceof ServerLevel server)) return;
        ResourceLocation sound = AlarmConfig.resolve(soundId).sound();
        boolean active = powered();
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 0.5,
               z = worldPosition.getZ() + 0.5;
        // Compares squared distances against the block centre: with range 32 the limit is 1024,
        // and the test is strict, so a player exactly 32 blocks away gets no signal.
        double rangeSquared = (double) range * range;
        Set<UUID> currentListeners = new HashSet<>();
        for (ServerPlayer player : server.players()) {
            UUID id = player.getUUID();
            if (active && player.distanceToSqr(x, y, z) < rangeSquared) {
                PacketDistributor.sendToPlayer(player,
                    new AlarmSignal(server.dimension().location(), worldPosition, sound, range, true));
                currentListeners.add(id);
            } else if (listeners.contains(id)) sendStop(player);
        }
        // Replacing the set also drops players no longer on the server, without sending them
        // anything.
        listeners.clear();
        listeners.addAll(currentListeners);
    }

    /**
     * Builds the stop packet from the current sound and range. Every caller has already checked
     * that level is a ServerLevel.
     */
    private void sendStop(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
            new AlarmSignal(level.dimension().location(), worldPosition,
                AlarmConfig.resolve(soundId).sound(), range, false));
    }

    /**
     * Stops the sound for each current listener who is online, then forgets all listeners.
     */
    public void stopListeners() {
        if (level instanceof ServerLevel server)
            for (ServerPlayer player : server.players())
                if (listeners.contains(player.getUUID())) sendStop(player);
        listeners.clear();
    }

    /**
     * Clears the fire-alarm entry and silences listeners before the base class marks the entity
     * removed.
     */
    @Override public void setRemoved() {
        unregisterFireAlarm();
        stopListeners();
        super.setRemoved();
    }

    /**
     * On chunk unload only the fire-alarm entry is cleared; no stop packets are sent here.
     */
    @Override public void onChunkUnloaded() {
        unregisterFireAlarm();
        super.onChunkUnloaded();
    }

    private void unregisterFireAlarm() {
        if (level instanceof ServerLevel server)
            FireAlarmControls.update(server, worldPosition, range, false);
    }

    /**
     * Field order must match AlarmMenu's buffer constructor: position, resolved sound ID (at most
     * 48), range, flag, entry count, then ID, name and sound for each entry.
     */
    public void writeMenu(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(worldPosition);
        buffer.writeUtf(soundId(), 48);
        buffer.writeVarInt(range);
        buffer.writeBoolean(fireAlarm);
        List<AlarmConfig.Entry> entries = AlarmConfig.entries();
        buffer.writeVarInt(entries.size());
        for (AlarmConfig.Entry entry : entries) {
            buffer.writeUtf(entry.id(), 48);
            buffer.writeUtf(entry.name(), 80);
            buffer.writeResourceLocation(entry.sound());
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saves the raw ID, not the resolved one, so an ID that reappears in a later catalogue
        // still applies.
        tag.putString("AlarmSound", soundId);
        tag.putInt("AlarmRange", range);
        tag.putBoolean("FireAlarm", fireAlarm);
        if (automationOwner != null) tag.putUUID("AutomationOwner", automationOwner);
        tag.putUUID("AutomationInstanceId", automationInstanceId);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as the tag defaults for the sound and the flag.
        soundId = tag.getString("AlarmSound");
        fireAlarm = tag.getBoolean("FireAlarm");
        automationOwner = tag.hasUUID("AutomationOwner") ? tag.getUUID("AutomationOwner") : null;
        automationInstanceId = tag.hasUUID("AutomationInstanceId")
            ? tag.getUUID("AutomationInstanceId") : UUID.randomUUID();
        // A saved range is clamped again to 1..MAX_RANGE; a missing one takes the catalogue
        // default.
        range = tag.contains("AlarmRange")
            ? Math.clamp(tag.getInt("AlarmRange"), 1, AlarmConfig.MAX_RANGE)
            : AlarmConfig.defaultRange();
    }
}
