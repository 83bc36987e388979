package net.createmod.ponder.api.registration;

// Stand-in for Ponder's PonderPlugin, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;

/** A mod's Ponder content. */
public interface PonderPlugin {
    String getModId();

    default void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {}
}
