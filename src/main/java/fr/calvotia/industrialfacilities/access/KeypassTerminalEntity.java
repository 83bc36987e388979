/*
 * Adds attempt throttling and a lockout after five failed tries to a keypass terminal, and
 * delegates the PIN comparison itself to KeypassData.verify. checkPin returns an empty string on
 * success or a status key otherwise. The failure count and the lockout end tick are saved with the
 * block entity. invalidate removes the terminal's bindings and name from KeypassData and resets
 * the counters.
 */
package fr.calvotia.industrialfacilities.access;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** 1 ↔ N keypass binding and persistent 5-try lockouts. */
public final class KeypassTerminalEntity extends AccessTerminalEntity {
    private int failures;
    private long nextAttempt;
    private long lockedUntil;

    public KeypassTerminalEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean manager() {
        return encoder;
    }

    /** Failed attempts and lockouts are saved with the block entity. */
    String checkPin(ServerLevel server, String pin) {
        long tick = server.getGameTime();
        // All limits are in game ticks, and an active lockout is checked before anything else.
        if (tick < lockedUntil) {
            return "locked";
        }
        if (tick < nextAttempt) {
            return "slow_down";
        }
        if (!KeypassData.validPin(pin)) {
            return "invalid_pin";
        }
        // Set before verifying, so any well-formed attempt, right or wrong, blocks the next one
        // for 10 ticks; a malformed PIN does not start the delay.
        nextAttempt = tick + 10L;
        KeypassData.Verification result = KeypassData.get(server).verify(this, pin);
        if (result == KeypassData.Verification.UNSET) {
            return "not_configured";
        }
        if (result == KeypassData.Verification.DENIED) {
            failures++;
            setChanged();
            // On the fifth wrong PIN the counter resets and a lockout starts; at tick 2000 it
            // lasts until 2600.
            if (failures >= 5) {
                failures = 0;
                lockedUntil = tick + 600L;
                return "locked";
            }
            return "denied";
        }
        if (failures != 0) {
            failures = 0;
            setChanged();
        }
        // An empty string means the PIN was accepted.
        return "";
    }

    @Override
    public void invalidate() {
        if (level instanceof ServerLevel server) {
            KeypassData.get(server).removeDevice(instanceId);
        }
        failures = 0;
        lockedUntil = 0L;
        nextAttempt = 0L;
        super.invalidate();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("PinFailures", failures);
        tag.putLong("PinLockedUntil", lockedUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamping to 0..4 means a saved count can never already sit at the lockout threshold;
        // nextAttempt is not saved and always starts at zero.
        failures = Math.clamp(tag.getInt("PinFailures"), 0, 4);
        lockedUntil = Math.max(0L, tag.getLong("PinLockedUntil"));
        nextAttempt = 0L;
    }
}
