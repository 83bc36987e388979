/*
 * Holds a control terminal's mode and the pulse length of a button terminal, but not its
 * activation, which is read from the server-wide TerminalControlData. updateAccessState combines
 * two checks: whether this entity still resolves as the assembled terminal, and the data's
 * activation end tick (button) or on flag (lockdown). Only the owner can change the pulse length,
 * and only outside a lockdown.
 */
package fr.calvotia.industrialfacilities.access;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/** Behavior of control terminals; inherits the rest from {@link AccessTerminalEntity}. */
public final class ControlTerminalEntity extends AccessTerminalEntity {
    public static final int DEFAULT_SECONDS = 5;
    public static final int MAX_SECONDS = 300;
    private final boolean lockdown;
    /**
     * Pulse length in seconds for button terminals, kept within 1..MAX_SECONDS by both setSeconds
     * and loadAdditional.
     */
    private int seconds = DEFAULT_SECONDS;

    public ControlTerminalEntity(BlockPos position, BlockState state) {
        super(position, state);
        lockdown = ((ControlTerminalBlock) state.getBlock()).lockdown();
    }

    public boolean lockdown() {
        return lockdown;
    }

    public int seconds() {
        return seconds;
    }

    public boolean setSeconds(Player player, int value) {
        // Refused on lockdown terminals, for non-owners, for values outside 1..300 such as 0 or
        // 301, and while a lockdown is in force.
        if (lockdown || !isOwner(player) || value < 1 || value > MAX_SECONDS || isLockedDown()) {
            return false;
        }
        seconds = value;
        sync();
        return true;
    }

    @Override
    public int linkedCount() {
        // Link data exists only on the server, so a client-side entity reports zero links.
        return level instanceof ServerLevel server ? TerminalControlData.get(server).links(this).size() : 0;
    }

    @Override
    public boolean clearLinks(Player player) {
        if (level instanceof ServerLevel server && isOwner(player) && !isLockedDown()) {
            TerminalControlData.get(server).clear(server, this);
            return true;
        }
        return false;
    }

    @Override
    public void updateAccessState() {
        if (level instanceof ServerLevel server) {
            TerminalControlData controls = TerminalControlData.get(server);
            long now = server.getGameTime();
            // A terminal that no longer resolves to itself uses until = 0, and in lockdown mode
            // counts as off, so a disassembled terminal always shows inactive.
            boolean assembled = resolve(level, worldPosition) == this;
            long until = assembled ? controls.activationUntil(this, now) : 0L;
            // Button mode compares the end tick with the current game time; for example, until
            // 1100 at now 1000 is active, and at now 1100 it is not.
            boolean active = lockdown ? assembled && controls.on(this, now) : until > now;
            updateScreenState(active, until);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Lockdown terminals do not save the key, so on load they fall back to DEFAULT_SECONDS.
        if (!lockdown) {
            tag.putInt("ActivationSeconds", seconds);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Clamping repairs out-of-range saved values: 999 loads as 300 and 0 loads as 1.
        seconds = tag.contains("ActivationSeconds") ? Math.clamp(tag.getInt("ActivationSeconds"), 1, MAX_SECONDS) : DEFAULT_SECONDS;
    }
}
