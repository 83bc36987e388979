// Stand-in for FML's ModContainer, written for this project from the way the mod calls it.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The loaded mod: its id and the configs it registered. */
public class ModContainer {
    private final List<ModConfig> configs = new ArrayList<>();

    /**
     * The id is dropped; FML's container keeps it for getModId.
     */
    public ModContainer(String modId) {
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
