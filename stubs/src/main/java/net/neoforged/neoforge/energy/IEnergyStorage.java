// Stand-in for NeoForge's IEnergyStorage, written for this project from the way the mod calls it.
package net.neoforged.neoforge.energy;

/** An energy buffer exposed as a capability. */
public interface IEnergyStorage {
    /** Adds up to {@code toReceive}; returns what was (or, simulated, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes up to {@code toExtract}; returns what was (or would be) removed. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
