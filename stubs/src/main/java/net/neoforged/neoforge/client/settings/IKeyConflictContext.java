package net.neoforged.neoforge.client.settings;

// Stand-in for NeoForge's IKeyConflictContext, written for this project from the way the mod calls it.

/** When a key mapping listens. */
public interface IKeyConflictContext {
    boolean isActive();
}
