// Stand-in for Minecraft's KnownPack, written for this project from the way the mod calls it.
package net.minecraft.server.packs.repository;

/** A pack both sides know by name and version. */
public record KnownPack(String namespace, String id, String version) {
}
