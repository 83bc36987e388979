// Stand-in for Minecraft's PackType, written for this project from the way the mod calls it.
package net.minecraft.server.packs;

/** Client assets or server data; the folder name inside a pack. */
public enum PackType {
    /**
     * No SERVER_DATA ("data") constant here, unlike Minecraft.
     */
    CLIENT_RESOURCES("assets");

    private final String directory;

    PackType(String directory) { this.directory = directory; }

    public String getDirectory() { return directory; }
}
