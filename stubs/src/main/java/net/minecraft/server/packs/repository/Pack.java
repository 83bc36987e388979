// Stand-in for Minecraft's Pack, written for this project from the way the mod calls it.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import javax.annotation.Nullable;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import org.apache.logging.log4j.LogManager;

/** An available pack: where it is and how to open its files. */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;

    public Pack(PackLocationInfo location, ResourcesSupplier resources) {
        this.location = location;
        this.resources = resources;
    }

    /** Checks pack.mcmeta ({"pack": {"pack_format": n, ...}}); null when it is missing or invalid. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selection) {
        try (PackResources opened = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = opened.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            try (InputStream in = meta.get()) {
                JsonObject pack = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
                // Only checks that pack_format is an int; type and selection are ignored, and no
                // description or compatibility is kept, unlike Minecraft.
                pack.get("pack_format").getAsInt();
                return new Pack(location, resources);
            }
        } catch (Exception e) {
            LogManager.getLogger().warn("Failed to read pack metadata of {}", location.id(), e);
            return null;
        }
    }

    public PackResources open() { return resources.openPrimary(location); }

    public enum Position {
        /**
         * Only TOP here; Minecraft also has BOTTOM.
         */
        TOP
    }

    /** Opens the files of a pack. */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
