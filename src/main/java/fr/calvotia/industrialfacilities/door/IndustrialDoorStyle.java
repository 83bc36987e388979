/*
 * Lists door looks, each with a texture id and a panel texture resolution. From the constant it
 * derives the config name, reinforcement, lifting, variants, blast resistance and texture paths.
 */
package fr.calvotia.industrialfacilities.door;

public enum IndustrialDoorStyle {
    /**
     * LIGHT has an empty id, which configName and texturePath handle specially.
     */
    LIGHT("", 32), DARK("dark", 32), RESTRICTED("restricted", 64), GLASS("glass", 32),
    RUSTY("rusty", 32), SAFE("safe", 64), RADIATION("radiation", 64), FIRE("fire", 64),
    BLAST("blast", 64), MESH("mesh", 32), IRIS("iris", 32), JAW("jaw", 32);

    public static final float NORMAL_BLAST_RESISTANCE = 5F;
    public static final float REINFORCED_BLAST_RESISTANCE = 3_600_000F;

    public final String id;
    public final int panelPixels;

    IndustrialDoorStyle(String id, int panelPixels) {
        this.id = id;
        this.panelPixels = panelPixels;
    }

    public String configName() {
        return id.isEmpty() ? "light" : id;
    }

    public boolean reinforced() {
        return this == BLAST || this == RADIATION;
    }

    public boolean lifts() {
        return reinforced() || this == MESH;
    }

    public boolean hasClassic() {
        return this != MESH && this != IRIS && this != JAW;
    }

    public boolean hasHazardFrame() {
        return this == IRIS || this == JAW;
    }

    public float blastResistance() {
        return reinforced() ? REINFORCED_BLAST_RESISTANCE : NORMAL_BLAST_RESISTANCE;
    }

    public String texturePath(String part) {
        // Only the panel part uses panelPixels; every other part uses 32. Example: SAFE panel
        // gives textures/block/industrial_door_safe_panel_64.png, and LIGHT panel gives
        // textures/block/industrial_door_panel_32.png.
        return "textures/block/industrial_door_" + (id.isEmpty() ? "" : id + "_") + part + "_"
                + (part.equals("panel") ? panelPixels : 32) + ".png";
    }
}
