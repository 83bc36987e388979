package net.createmod.ponder.api.scene;

// Stand-in for Ponder's Selection, written for this project from the way the mod calls it.

/** Some blocks of a scene, kept as the words that chose them. */
public final class Selection {
    private final String description;

    Selection(String description) { this.description = description; }

    /**
     * Only joins the two descriptions with a minus sign, and no blocks are taken out; Ponder's
     * Selection removes the other selection's positions.
     */
    public Selection substract(Selection other) { return new Selection(description + " - " + other.description); }

    @Override public String toString() { return description; }
}
