package net.minecraft.client.resources.model;

// Stand-in for Minecraft's ModelManager, written for this project from the way the mod calls it.

import java.util.LinkedHashSet;
import java.util.Set;

/** Knows which extra models were asked for (ModelEvent.RegisterAdditional); every model is empty. */
public class ModelManager {
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();

    public void registerAdditional(ModelResourceLocation id) { additional.add(id); }

    public BakedModel getModel(ModelResourceLocation id) { return BakedModel.EMPTY; }
}
