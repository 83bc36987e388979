// Stand-in for FML's ModConfig, written for this project from the way the mod calls it.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** One registered config file of a mod: its kind, its spec and its file name. */
public record ModConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
    public enum Type {
        /**
         * Only COMMON; FML adds CLIENT, SERVER.
         */
        COMMON
    }
}
