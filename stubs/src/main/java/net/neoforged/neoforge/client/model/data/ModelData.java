package net.neoforged.neoforge.client.model.data;

// Stand-in for NeoForge's ModelData, written for this project from the way the mod calls it.

/** Extra data a block gives its model; the stand-in's models take none. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
