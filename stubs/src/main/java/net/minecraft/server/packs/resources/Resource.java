// Stand-in for Minecraft's Resource, written for this project from the way the mod calls it.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.server.packs.PackResources;

/** One file of a pack. */
public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    /**
     * The source pack is ignored; Minecraft's Resource keeps it and can report it.
     */
    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException { return streamSupplier.get(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
}
