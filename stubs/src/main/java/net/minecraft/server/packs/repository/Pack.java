// Stand-in for Minecraft's Pack, written for this project from the way the mod calls it.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import org.apache.logging.log4j.LogManager;

/** An available pack: where it is, its pack.mcmeta description and format, and how it is selected. */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Component description;
    private final int packFormat;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Component description, int packFormat, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.description = description;
        this.packFormat = packFormat;
        this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta ({"pack": {"description", "pack_format"}}); null when it is missing or invalid. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selection) {
        try (PackResources opened = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = opened.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            try (InputStream in = meta.get()) {
                JsonObject pack = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
                Component description = Component.literal(pack.has("description") ? pack.get("description").getAsString() : "");
                return new Pack(location, resources, description, pack.get("pack_format").getAsInt(), selection);
            }
        } catch (Exception e) {
            LogManager.getLogger().warn("Failed to read pack metadata of {}", location.id(), e);
            return null;
        }
    }

    public PackLocationInfo location() { return location; }
    public String getId() { return location.id(); }
    public Component getTitle() { return location.title(); }
    public PackSource getPackSource() { return location.source(); }
    public Component getDescription() { return description; }
    public int getPackFormat() { return packFormat; }
    public PackSelectionConfig selectionConfig() { return selectionConfig; }
    public boolean isRequired() { return selectionConfig.required(); }
    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }
    public PackResources open() { return resources.openPrimary(location); }

    public enum Position {
        TOP, BOTTOM
    }

    /** Opens the files of a pack. */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
