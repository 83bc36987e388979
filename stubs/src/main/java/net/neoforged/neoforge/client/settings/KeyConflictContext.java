package net.neoforged.neoforge.client.settings;

// Stand-in for NeoForge's KeyConflictContext, written for this project from the way the mod calls it.

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Always. */
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
    },
    /** While no screen is open. */
    IN_GAME {
        @Override public boolean isActive() { return Minecraft.getInstance().screen == null; }
    }
}
