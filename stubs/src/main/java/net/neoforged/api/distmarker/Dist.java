// Stand-in for NeoForge's Dist, written for this project from the way the mod calls it.
package net.neoforged.api.distmarker;

/** The physical side. The host runs both sides in one process, like single-player. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
